/*
 * Small working replacement for the welcome-screen library com.stephentuso.welcome (not served on
 * Maven Central): a page with a picture, a title and a description, the texts in the typefaces of
 * the WelcomeConfiguration.
 */
package com.stephentuso.welcome;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Packs the picture resource and both texts into a fragment's arguments; the fragment rebuilds
 * them as a centred vertical column of white text (title 24sp, description 16sp) and reads the
 * typefaces from its host, which must be a WelcomeActivity.
 */
public class BasicPage extends WelcomePage {

    private final int drawableRes;
    private final String title;
    private final String description;

    public BasicPage(int drawableRes, String title, String description) {
        this.drawableRes = drawableRes;
        this.title = title;
        this.description = description;
    }

    @Override
    protected Fragment fragment() {
        Bundle args = new Bundle();
        args.putInt("drawable", drawableRes);
        args.putString("title", title);
        args.putString("description", description);
        Fragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            WelcomeConfiguration configuration = ((WelcomeActivity) getActivity()).configuration;
            LinearLayout page = new LinearLayout(getActivity());
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);

            ImageView picture = new ImageView(getActivity());
            picture.setImageResource(getArguments().getInt("drawable"));
            page.addView(picture);
            page.addView(text(getArguments().getString("title"), 24, configuration.titleTypefacePath));
            page.addView(text(getArguments().getString("description"), 16, configuration.headerTypefacePath));
            return page;
        }

        private TextView text(String text, int sizeSp, String typefacePath) {
            TextView view = new TextView(getActivity());
            view.setText(text);
            view.setTextSize(sizeSp);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            view.setPadding(32, 16, 32, 16);
            if (typefacePath != null)
                view.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), typefacePath));
            return view;
        }
    }
}
