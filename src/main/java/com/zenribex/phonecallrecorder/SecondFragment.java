/*
 * Shows the second screen of a two-screen navigation flow: it inflates the fragment_second layout
 * and, once that view exists, wires button_second to return to FirstFragment through the
 * NavController of the hosting NavHostFragment.
 */
package com.zenribex.phonecallrecorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

/**
 * A simple {@link Fragment} whose button navigates back to {@link FirstFragment}.
 */
public class SecondFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is attached in onViewCreated because the button exists only after
        // onCreateView has returned the inflated layout.
        view.findViewById(R.id.button_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action id has to be defined from SecondFragment in the navigation graph, or
                // navigate throws.
                NavHostFragment.findNavController(SecondFragment.this)
                        .navigate(R.id.action_SecondFragment_to_FirstFragment);
            }
        });
    }
}
