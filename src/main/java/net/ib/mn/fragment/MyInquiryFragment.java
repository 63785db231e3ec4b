/*
 * Shows the user's inquiries in a list fetched with ApiResources.getInquiries. Views are looked up
 * in onViewCreated, the adapter is attached and the first load starts in onActivityCreated, and
 * the list is loaded again each time the fragment becomes visible. A successful response clears
 * the adapter, fills it with the parsed items in reversed order and switches between the list and
 * the empty view, while a failed response or network error shows a toast.
 */
package net.ib.mn.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import net.ib.mn.adapter.InquiryAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.InquiryModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInquiryFragment extends BaseFragment {
    private InquiryAdapter adapter;

    private ListView listView;
    private View emptyView;

    public static MyInquiryFragment newInstance() {
        return new MyInquiryFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myinquirylist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter has to exist before loadInquiries runs, because onSuccess calls
        // adapter.clear; listView was already found in onViewCreated, which runs before this
        // method.
        adapter = new InquiryAdapter(getActivity());
        listView.setAdapter(adapter);

        loadInquiries();
    }


    private void loadInquiries() {
        ApiResources.getInquiries(getActivity(), new RobustListener(getBaseActivity(), this) {
            @Override
            public void onSuccess(JSONObject json) {
                // A missing or false "success" makes optBoolean return false, so the server's
                // error message is toasted and the current list stays as it is.
                if (json.optBoolean("success")) {
                    // The adapter is cleared before parsing, so if "objects" is missing or
                    // malformed the catch leaves it empty without changing which view is shown.
                    adapter.clear();
                    ArrayList<InquiryModel> datas = new ArrayList<>();
                    try {
                        Gson gson = IdolGson.createGson(true);
                        JSONArray jsonArray = json.getJSONArray("objects");

                        for(int i=0; i<jsonArray.length(); i++) {
                            datas.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), InquiryModel.class));
                        }
                        // The server order is reversed for display, so items arriving as A, B, C
                        // are listed as C, B, A.
                        Collections.reverse(datas);
                        adapter.addAll(datas);


                        adapter.notifyDataSetChanged();

                        // An empty "objects" array gives a count of 0, which hides the list and
                        // shows the empty view instead.
                        if (adapter.getCount() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException ex) {
                    }
                } else {
                    String errMsg = ErrorControl.getErrorMessage(getActivity(), json);
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(getBaseActivity(), this) {
            @Override
            public void onErrorResponse(VolleyError error, String tag) {
                Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                // The request tag is shown only in debug mode; otherwise only the generic toast
                // appears.
                if (Util.isDebugMode()) {
                    MyInquiryFragment.this.showMessage(tag);
                }
            }
        });
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Only becoming visible starts a new request, which refetches and replaces the list;
        // becoming hidden does nothing.
        if(visible) {
            loadInquiries();
        }
    }
}
