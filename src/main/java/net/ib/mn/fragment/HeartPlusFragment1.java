package net.ib.mn.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.exodus.myloveidol.R;

import net.ib.mn.activity.HeartChargeActivity;

/**
 * Tab 0 of the heart shop: the NASWall offer wall. The offer list itself is HeartChargeActivity;
 * this tab opens it at once the first time the tab is shown (argument "first"), and again from
 * its button.
 */
public class HeartPlusFragment1 extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screens_heartplus1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.screens_btn_offerwall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOfferWall();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (savedInstanceState == null && args != null && args.getBoolean("first")) {
            args.putBoolean("first", false);
            openOfferWall();
        }
    }

    private void openOfferWall() {
        startActivity(new Intent(getActivity(), HeartChargeActivity.class));
    }
}
