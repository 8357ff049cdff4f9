/*
 * Models one push message that is built from a server JSON object and written back by toJson. Both
 * use the same keys, except CategoryString, which the constructor never reads. The category is
 * always DEFAULT. Only content, subject and read can change after construction. compareTo orders
 * messages by date string, newest first.
 */
package nl.melranex.apps.base.model.push;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage implements Comparable<PushMessage> {
    private final int id;
    private Category category;
    private String content;
    private String subject;
    private final String date;
    private String category_string;
    public boolean read;
    private final Boolean storeInApp;
    private final String actionUrl;

    public PushMessage(JSONObject jo) throws JSONException {
        System.out.println(jo.toString(5));
        // MessageID, Content, Subject and MessageDate are required. If one is missing, getInt or
        // getString throws JSONException and no message is built.
        this.id = jo.getInt("MessageID");
        this.category_string = null;
        this.category = Category.DEFAULT;
        this.content = jo.getString("Content");
        this.subject = jo.getString("Subject");
        this.date = jo.getString("MessageDate");
        // optString gives an empty string when ActionUrl is absent, so a constructed message never
        // holds null here.
        this.actionUrl = jo.optString("ActionUrl");
        // StoreInApp defaults to true and read defaults to false when they are absent.
        this.storeInApp = jo.optBoolean("StoreInApp", true);
        this.read = jo.optBoolean("read", false);
        System.out.println("Push message created from json: "+toString());
    }

    public int getId(){
        return this.id;
    }

    public Category getCategory() {
        return category;
    }

    public String getContent() {
        return content;
    }

    public String getSubject() {
        return subject;
    }

    public String getDate() {
        return date;
    }
    public Boolean getStoreInApp() {
        return storeInApp;
    }
    public String getActionUrl() {
        return actionUrl;
    }

    public Boolean getRead() {
        return read;
    }

    /**
     * The value is unboxed into the primitive field, so null must not be passed.
     */
    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setContent(String Content) {
        this.content = Content;
    }

    public void setSubject(String title) {
        this.subject = title;
    }

    public String toString() {
        return "PushMessage {"+"id="+this.id+
                "; category="+this.category+
                "; content="+this.content+
                "; subject="+this.subject+
                "; date="+this.date+
                "; category_string="+this.category_string+
                "; read="+this.read+
                "; storeInApp="+this.storeInApp+
                "; actionUrl="+this.actionUrl
                +"}";
    }

    /**
     * Android's JSONObject.put removes the key when the value is null. CategoryString is always
     * null here, so it is left out of the result.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("MessageID", this.id)
                .put("Content", this.content)
                .put("Subject", this.subject)
                .put("MessageDate", this.date)
                .put("CategoryString", this.category_string)
                .put("read", this.read)
                .put("StoreInApp", this.storeInApp)
                .put("ActionUrl", this.actionUrl);
    }

    @Override
    public int compareTo(PushMessage pm) {
        // The operands are swapped, which gives descending order: with dates "b" and "a", "b"
        // sorts first. This matches time order only if the date format sorts lexically.
        return pm.getDate().compareTo(this.getDate());
    }
}
