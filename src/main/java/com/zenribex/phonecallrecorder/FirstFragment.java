/*
 * Shows the first screen of a two-screen navigation flow: it inflates the fragment_first layout
 * and, once that view exists, wires button_first to move to SecondFragment through the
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
 * A simple {@link Fragment} whose button navigates to {@link SecondFragment}.
 */
public class FirstFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is attached in onViewCreated because the button exists only after
        // onCreateView has returned the inflated layout.
        view.findViewById(R.id.button_first).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action id has to be defined from FirstFragment in the navigation graph, or
                // navigate throws.
                NavHostFragment.findNavController(FirstFragment.this)
                        .navigate(R.id.action_FirstFragment_to_SecondFragment);
            }
        });
    }
}
