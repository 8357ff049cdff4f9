/*
 * Binds a list of PushMessage objects to RecyclerView rows, showing subject, content, a
 * reformatted date and an unread marker. The list is held by reference and read on each bind and
 * count, so changes to it show only after the adapter is notified. Row taps go from each
 * ViewHolder to the optional ItemClickListener with the row's adapter position.
 */
package nl.melranex.apps.base.communications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.melranex.apps.base.model.push.PushMessage;
import nl.melranex.apps.spirogram.R;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder>
{
   /**
    * Public and not copied, so callers can change it in place; getItemCount and getItem read it
    * directly.
    */
   public List<PushMessage> messages;
   private final LayoutInflater inflater;
   private ItemClickListener clickListener;
   private Context context;

   public MessageAdapter(Context context, List<PushMessage> messages)
   {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      this.messages = messages;
   }

   // inflates the row layout from xml when needed
   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      System.out.println("Creating new view in the table (message)");
      View view = inflater.inflate(R.layout.push_message_list_item, parent, false);
      return new ViewHolder(view);
   }

   // binds the data to the views in each row
   @Override
   public void onBindViewHolder(ViewHolder holder, int position)
   {
      PushMessage message = messages.get(position);

      String subject = message.getSubject();

      // A null or empty subject is replaced by a string resource, which needs the context.
      if(message.getSubject() == null || message.getSubject().equals("") && context != null) {
         subject = context.getResources().getString(R.string.MESSAGE_FROM_MELRANEX);
      }

      holder.messageSubject.setText(subject);
      holder.berichtView.setText(message.getContent());
      holder.messageDate.setText(getReadableDate(message.getDate()));

      // Both branches set the visibility because holders are reused across rows; GONE rather than
      // INVISIBLE means a read row leaves no space for the marker.
      if (! message.getRead())
      {
         holder.imgUnread.setVisibility(View.VISIBLE);
      }
      else
      {
         holder.imgUnread.setVisibility(View.GONE);
      }
   }

   /**
    * Parses "yyyy-MM-dd HH:mm:ss" and rewrites it as weekday, day, short month and year in the
    * default locale; null or unparseable input is caught and yields an empty string.
    */
   private String getReadableDate(String date) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      SimpleDateFormat destFormat = new SimpleDateFormat("EEEE, d MMM yyyy", Locale.getDefault());
      try {
         final Date myDate = sdf.parse(date);
         if (myDate != null) {
            return destFormat.format(myDate);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return "";
   }

   public PushMessage getItem(int id)
   {
      return messages.get(id);
   }

   public void setClickListener(ItemClickListener itemClickListener)
   {
      this.clickListener = itemClickListener;
   }

   @Override
   public int getItemCount()
   {
      return messages.size();
   }

   public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
   {
      final TextView messageSubject;
      final TextView berichtView;
      final TextView messageDate;
      final ImageView imgUnread;

      ViewHolder(View itemView)
      {
         super(itemView);
         messageSubject = itemView.findViewById(R.id.messageSubject);
         berichtView = itemView.findViewById(R.id.messageContent);
         messageDate = itemView.findViewById(R.id.messageDate);
         imgUnread = itemView.findViewById(R.id.imgUnread);
         itemView.setOnClickListener(this);

      }

      @Override
      public void onClick(View view)
      {
         // getBindingAdapterPosition can be RecyclerView.NO_POSITION while the row is being
         // removed, so listeners may receive -1.
         if (clickListener != null) clickListener.onItemClick(view, getBindingAdapterPosition());
      }
   }

   public interface ItemClickListener
   {
      void onItemClick(View view, int position);
   }
}
