/*
 * Small working replacement for the welcome-screen library com.stephentuso.welcome (not served on
 * Maven Central): shows the configured pages in order in a ViewPager, each on its background
 * colour, and finishes with the exit animation when skipped or swiped past the last page.
 */
package com.stephentuso.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public abstract class WelcomeActivity extends AppCompatActivity {

    WelcomeConfiguration configuration;
    private ViewPager pager;

    protected abstract WelcomeConfiguration configuration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = configuration();

        pager = new ViewPager(this);
        pager.setId(android.R.id.list);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The page after the last one is blank: reaching it dismisses the screen.
                return position < configuration.pages.size() ? configuration.pages.get(position).fragment() : new Fragment();
            }

            @Override
            public int getCount() {
                return configuration.pages.size() + (configuration.swipeToDismiss ? 1 : 0);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position < configuration.pages.size()) showBackground(position);
                else close();
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.addView(pager);
        if (configuration.canSkip) {
            Button skip = new Button(this);
            skip.setText("Skip");
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            root.addView(skip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        }
        setContentView(root);
        showBackground(0);
    }

    private void showBackground(int position) {
        pager.setBackgroundColor(ContextCompat.getColor(this, configuration.pages.get(position).backgroundColor));
    }

    private void close() {
        finish();
        overridePendingTransition(0, configuration.exitAnimation);
    }
}
