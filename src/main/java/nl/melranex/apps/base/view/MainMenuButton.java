/*
 * Menu tile fragment that inflates button_main_menu and styles its icon, title, chevron and root
 * from six integer settings, each using -1 for "not set". The settings come from one of two
 * places: a Bundle built by newInstance and read back in onCreate, or XML attributes read in
 * onInflate when the fragment is declared in a layout. onCreateView then applies whichever values
 * are set. Static helpers convert between dp and px using the display density.
 */
package nl.melranex.apps.base.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.melranex.apps.spirogram.R;

public class MainMenuButton extends Fragment {

    private static final String ICON_RESOURCE = "ICON_RESOURCE";
    private static final String BACKGROUND_COLOUR = "background_colour";
    private static final String TEXT_COLOUR = "text_colour";
    private static final String NO_BACKGROUND = "no_background";
    private static final String TITLE_RESOURCE = "TITLE_RESOURCE";
    private static final String HORIZONTAL_MARGIN = "horizontal_margin";

    private int iconResource;
    private int backgroundColour;
    /**
     * Only the value 1 removes the background; any other value leaves it in place.
     */
    private int noBackground;
    private int textColour;
    private int titleResource;
    /**
     * Given in dp and converted to px in onCreateView.
     */
    private int horizontalMargin;

    /**
     * The framework recreates fragments through this no-argument constructor, so settings must go
     * through the arguments Bundle to survive that.
     */
    public MainMenuButton() {
    }

    public static MainMenuButton newInstance(int iconResource, int titleResource) {
        // Passes -1 for the four styling values, so only the icon and the title are applied.
        return newInstance(iconResource, titleResource, -1,-1, -1, -1);
    }

    /**
     * Colours are resource ids, not colour values, since onCreateView resolves them with getColor.
     * Note that the text colour comes before the background colour in the parameter list.
     */
    public static MainMenuButton newInstance(int iconResource, int titleResource, int textColour, int backgroundColour, int noBackground, int horizontalMargin) {
        MainMenuButton fragment = new MainMenuButton();
        Bundle args = new Bundle();
        args.putInt(ICON_RESOURCE, iconResource);
        args.putInt(TITLE_RESOURCE, titleResource);
        args.putInt(BACKGROUND_COLOUR, backgroundColour);
        args.putInt(TEXT_COLOUR, textColour);
        args.putInt(NO_BACKGROUND, noBackground);
        args.putInt(HORIZONTAL_MARGIN, horizontalMargin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment comes from XML without arguments this is skipped, so the values set in
        // onInflate are kept.
        if (getArguments() != null) {
            iconResource = getArguments().getInt(ICON_RESOURCE, -1);
            titleResource = getArguments().getInt(TITLE_RESOURCE, -1);
            backgroundColour = getArguments().getInt(BACKGROUND_COLOUR, -1);
            textColour = getArguments().getInt(TEXT_COLOUR, -1);
            noBackground = getArguments().getInt(NO_BACKGROUND, -1);
            horizontalMargin = getArguments().getInt(HORIZONTAL_MARGIN, -1);
        }
    }

    @Override
    public void onInflate (Activity activity,
                           AttributeSet attrs,
                           Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.MainMenuButton);
        // Colours are read as resource ids, so these attributes must reference colour resources;
        // an absent attribute gives -1.
        iconResource = a.getResourceId(R.styleable.MainMenuButton_icon, -1);
        titleResource = a.getResourceId(R.styleable.MainMenuButton_title, -1);
        backgroundColour = a.getResourceId(R.styleable.MainMenuButton_background_colour, -1);
        textColour = a.getResourceId(R.styleable.MainMenuButton_text_colour, -1);
        // Read as plain numbers, and the margin is in dp.
        noBackground = a.getInteger(R.styleable.MainMenuButton_no_background, -1);
        horizontalMargin = a.getInteger(R.styleable.MainMenuButton_horizontal_margin, -1);
        // After recycle the TypedArray must not be used, which is why every value is copied into
        // fields first.
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.button_main_menu, container,
                false);
        if (iconResource != -1) {
            ((ImageView) view.findViewById(R.id.mainMenuButtonIcon)).setImageResource(iconResource);
        }
        if (titleResource != -1) {
            ((TextView) view.findViewById(R.id.mainMenuButtonTitle)).setText(getString(titleResource));
        }
        if (textColour != -1) {
            ((TextView) view.findViewById(R.id.mainMenuButtonTitle)).setTextColor(getResources().getColor(textColour, null));
            ((ImageView) view.findViewById(R.id.mainMenuButtonChevron)).setColorFilter(new PorterDuffColorFilter(getResources().getColor(textColour, null), PorterDuff.Mode.SRC_IN));
            ((ImageView) view.findViewById(R.id.mainMenuButtonIcon)).setColorFilter(new PorterDuffColorFilter(getResources().getColor(textColour, null), PorterDuff.Mode.SRC_IN));
        }
        if (backgroundColour != -1) {
            System.out.println("Setting background colour to " + backgroundColour);
            view.findViewById(R.id.llRoot).setBackgroundColor(getResources().getColor(backgroundColour, null));
        }
        // Checked after the background colour, so a noBackground of 1 overrides any background
        // colour.
        if (noBackground == 1) {
            Log.d("nobackground", "no background should happen");
            view.findViewById(R.id.llRoot).setBackground(null);
        }
        if (horizontalMargin != -1) {
            // For example, 16 dp at density 2.75 gives 44.0, which with 0.5 added truncates to 44.
            int horizontalMarginPx = dpToPxInt(getContext(), horizontalMargin);
            LinearLayout.LayoutParams paramsIcon = (LinearLayout.LayoutParams) view.findViewById(R.id.mainMenuButtonIcon).getLayoutParams();
            // Only the icon's left margin and the chevron's right margin take the value; their
            // other margins are set to 0.
            paramsIcon.setMargins(horizontalMarginPx, 0, 0, 0);
            LinearLayout.LayoutParams paramsChev = (LinearLayout.LayoutParams) view.findViewById(R.id.mainMenuButtonChevron).getLayoutParams();
            paramsChev.setMargins(0, 0, horizontalMarginPx, 0);
        }
        return view;
    }

    public static float dpToPx(Context context, int dpInt) {
        return dpToPx(context, (float) dpInt);
    }

    public static float dpToPx(Context context, float dp) {
        if (context == null) {
            // -1 marks a missing context; through dpToPxInt it becomes (int)(-0.5), which is 0.
            return -1;
        }
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(Context context, int pxInt) {
        return pxToDp(context, (float) pxInt);
    }

    public static float pxToDp(Context context, float px) {
        if (context == null) {
            return -1;
        }
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPxInt(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values; for
        // example, 27.5 becomes 28.
        return (int) (dpToPx(context, dp) + 0.5f);
    }

    public static int pxToDpCeilInt(Context context, float px) {
        // Rounds to the nearest value in the same way; for example, 45 px at density 2 gives 22.5,
        // plus 0.5, so 23.
        return (int) (pxToDp(context, px) + 0.5f);
    }

}
