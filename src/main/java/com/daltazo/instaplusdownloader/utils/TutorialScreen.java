package com.daltazo.instaplusdownloader.utils;

import android.support.v4.app.Fragment;

import com.daltazo.instaplusdownloader.R;
import com.daltazo.instaplusdownloader.fragments.PermissionsFragment;
import com.stephentuso.welcome.b_2;
import com.stephentuso.welcome.f;
import com.stephentuso.welcome.m;
import com.stephentuso.welcome.o;

/**
 * Five b_2 entries each take ic_info plus the matching wlc_title_N and wlc_desc_N strings, all
 * colored primary; the last entry is an anonymous f.
 */
public class TutorialScreen extends m {

    @Override
    protected o k() {
        return new o.b_2(this)
                .a("Montserrat-Bold.ttf")
                .b("Montserrat-Bold.ttf")
                .a(new b_2(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_1), this.getResources().getString(R.string.wlc_desc_1)).d(R.color.primary))
                .a(new b_2(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_2), this.getResources().getString(R.string.wlc_desc_2)).d(R.color.primary))
                .a(new b_2(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_3), this.getResources().getString(R.string.wlc_desc_3)).d(R.color.primary))
                .a(new b_2(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_4), this.getResources().getString(R.string.wlc_desc_4)).d(R.color.primary))
                .a(new b_2(R.drawable.ic_info, this.getResources().getString(R.string.wlc_title_5), this.getResources().getString(R.string.wlc_desc_5)).d(R.color.primary))
                .a(new f() {
                    @Override
                    protected Fragment a() {
                        // A new PermissionsFragment is created on every call, never cached.
                        return new PermissionsFragment();
                    }
                }.d(R.color.primary))
                .a(true)
                .a(android.R.anim.fade_out)
                .b(true)
                .a();
    }
}
