/*
 * Wraps a data adapter with fixed header and footer views for a ListView, keeping the same info
 * lists it passes to HeaderViewListAdapter so later additions land in the lists the base class
 * counts. Each add and each successful remove calls notifyDataSetChanged on the data adapter;
 * because the base class forwards observer registration to the wrapped adapter, that call makes
 * the list redraw.
 */
package net.ib.mn.addon;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class HeaderFooterListAdapter extends HeaderViewListAdapter {

    private final ArrayList<ListView.FixedViewInfo> headerInfos;
    private final ArrayList<ListView.FixedViewInfo> footerInfos;
    private final ListView listView;
    private final BaseAdapter dataAdapter;
    
    @Override
    public ListAdapter getWrappedAdapter() {
        return getDataAdapter();
    }

    public HeaderFooterListAdapter(ListView listView, BaseAdapter dataAdapter) {
        this(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(),listView, dataAdapter);
    }
    public HeaderFooterListAdapter(ArrayList<ListView.FixedViewInfo> headerInfos,
            ArrayList<ListView.FixedViewInfo> footerInfos, ListView listView, BaseAdapter dataAdapter) {
        super(headerInfos, footerInfos, dataAdapter);
        
        this.headerInfos = headerInfos;
        this.footerInfos = footerInfos;
        this.listView = listView;
        this.dataAdapter = dataAdapter;
    }
    
    public HeaderFooterListAdapter addHeader(View view) {
        return addHeader(view, null, false);
    }
    
    public HeaderFooterListAdapter addHeader(View view, Object data, boolean isSelectable) {
        addFixedView(headerInfos, view, data, isSelectable);
        return this;
    }
    
    public HeaderFooterListAdapter addFooter(View view) {
        return addFooter(view, null, false);
    }
    
    public HeaderFooterListAdapter addFooter(View view, Object data, boolean isSelectable) {
        addFixedView(footerInfos, view, data, isSelectable);
        return this;
    }
    
    @Override
    public boolean removeFooter(View v) {
        boolean result = super.removeFooter(v);
        // Notify only when the view was actually present; removing an unknown view returns false
        // and changes nothing.
        if(result)
            dataAdapter.notifyDataSetChanged();
        return result;
    }
    
    @Override
    public boolean removeHeader(View v) {
        boolean result = super.removeHeader(v);
        if(result)
            dataAdapter.notifyDataSetChanged();
        return result;
    }

    public BaseAdapter getDataAdapter() {
        return dataAdapter;
    }

    protected void addFixedView(ArrayList<ListView.FixedViewInfo> infos, View v, Object data, boolean isSelectable) {
        // FixedViewInfo is an inner class of ListView, so it needs a ListView instance to
        // construct; the one-argument add methods pass null data and non-selectable.
        ListView.FixedViewInfo info = listView.new FixedViewInfo();
        info.view = v;
        info.data = data;
        info.isSelectable = isSelectable;
        infos.add(info);

        dataAdapter.notifyDataSetChanged();
    }
}
