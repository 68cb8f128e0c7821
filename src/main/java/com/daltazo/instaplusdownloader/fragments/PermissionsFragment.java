/*
 * Inflates the permissions page and, when its grant button is tapped, asks for the storage write
 * permission.
 */
package com.daltazo.instaplusdownloader.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltazo.instaplusdownloader.R;

/**
 * The last tutorial page: asks for the storage permission, as downloads go to the public
 * Downloads folder.
 */
public class PermissionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);
        view.findViewById(R.id.grant_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's own requestPermissions is used, so the result goes to this
                // fragment's onRequestPermissionsResult with request code 1.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        });
        return view;
    }
}
