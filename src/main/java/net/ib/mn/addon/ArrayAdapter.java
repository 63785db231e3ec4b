/*
 * Generic list adapter that keeps its items in an in-memory list, inflates one layout resource per
 * row and hands each row to a subclass through bindView. getView reuses convertView when given,
 * stores the row's optional photo container, three photo views and ranking container in protected
 * fields, then calls bindView, so a subclass can call animateRow from bindView to expand or
 * collapse that row's photo strip. Expanded state lives in expandedRows keyed by idol id rather
 * than by row position, so it follows an idol across recycled views. The add, remove and clear
 * methods do not notify the list view; callers must call notifyDataSetChanged themselves.
 */
package net.ib.mn.addon;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.ib.mn.model.IdolModel;
import net.ib.mn.utils.Util;

public abstract class ArrayAdapter <T> extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private int layoutResId;
    private List<T> items;// Hashmap to hold expanded/collapsed state of row
    /**
     * Maps an idol id to whether that idol's photo strip is open; a missing key counts as
     * collapsed, and clearExpandedRows drops every entry.
     */
    protected HashMap<Integer, Boolean> expandedRows = new HashMap<Integer, Boolean>();
    // Views found in the current row
    protected View rankingContainer;
    /**
     * These fields hold the views of whichever row getView handled last, so they only describe the
     * right row during that row's bindView call.
     */
    protected View containerPhotos;
    protected ImageView firstPhoto;
    protected ImageView secondPhoto;
    protected ImageView thirdPhoto;

    public ArrayAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<T>();
        imageLoader = ImageLoader.getInstance();
    }

    protected Context getContext(){
        return context;
    }

    public List<T> getItems(){
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when items are inserted or removed.
        return position;
    }

    public boolean add(T item){
        return items.add(item);
    }

    public void add(int position, T item){
        items.add(position, item);
    }

    public boolean remove(T item){
        return items.remove(item);
    }

    public T removeAt(int index){
        return items.remove(index);
    }

    public boolean addAll(Collection<T> collection){
        return items.addAll(collection);
    }

    public void clear(){
        items.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = inflater.inflate(layoutResId, parent, false);
        }
        // The photo container is optional in the layout; when present it is tagged with the
        // position as a string, for example "4" for the fifth row.
        containerPhotos = convertView.findViewById(R.id.container_photos);
        if(containerPhotos != null){
            containerPhotos.setTag("" + position);
        }

        firstPhoto = (ImageView) convertView.findViewById(R.id.photo1);
        secondPhoto = (ImageView) convertView.findViewById(R.id.photo2);
        thirdPhoto = (ImageView) convertView.findViewById(R.id.photo3);

        rankingContainer = convertView.findViewById(R.id.container_ranking);
        if(rankingContainer != null){
            // Clear any background a recycled row kept from an earlier bind; bindView may set a
            // new one.
            rankingContainer.setBackgroundResource(0);
        }

        bindView(convertView, getItem(position), position);
        return convertView;
    }

    protected abstract void bindView(View convertView, T item, int position);

    public void clearExpandedRows() {
        expandedRows.clear();
    }

    /**
     * Reads the fields filled by the latest getView, so it must run inside bindView for the same
     * row. Photo height is one third of the container width: a width of 900 px gives 300 px per
     * photo and a 300 px tall strip.
     */
    protected void animateRow(final int position, boolean expand, final IdolModel idol) {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) containerPhotos
                .getLayoutParams();
        final int initialWidth = containerPhotos.getWidth();
        if (expand) {
            int photoHeight = containerPhotos.getWidth() / 3;
            for (View view : new View[]{firstPhoto, secondPhoto, thirdPhoto}) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
                p.height = photoHeight;
                view.setLayoutParams(p);
            }
            imageLoader.displayImage(idol.getImageUrl(), firstPhoto);
            imageLoader.displayImage(idol.getImageUrl2(), secondPhoto);
            imageLoader.displayImage(idol.getImageUrl3(), thirdPhoto);

            // 애니메이션 되는 부분
            if(expandedRows.get(idol.getId()) != null && expandedRows.get(idol.getId())){
                param.height = initialWidth / 3;
                containerPhotos.setLayoutParams(param);
            }else{
                // Set onGlobalLayoutListener to expand container height
                final int finalHeight = initialWidth / 3;
                final View row = containerPhotos;
                // The animation waits for the next global layout pass, and the listener removes
                // itself so it runs once; the idol is marked open before the height animates from
                // 0 to width/3 over 250 ms.
                containerPhotos.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver observer = row.getViewTreeObserver();
                        // removeGlobalOnLayoutListener is the method name before API 16; later
                        // levels use removeOnGlobalLayoutListener.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            observer.removeOnGlobalLayoutListener(this);
                        }
                        expandedRows.put(idol.getId(), true);
                        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, finalHeight);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                int heightValue = (Integer) animator.getAnimatedValue();
                                ViewGroup.LayoutParams p = row.getLayoutParams();
                                p.height = heightValue;
                                row.setLayoutParams(p);
                            }
                        });
                        valueAnimator.setDuration(250); // animation time
                        valueAnimator.start();
                    }
                });
            }
        } else {
            // Only an idol recorded as open animates closed, from width/3 down to 0 over 300 ms;
            // any other row is set to zero height directly.
            if(expandedRows.get(idol.getId()) != null && expandedRows.get(idol.getId())){
                Util.log("shrink animation row " + position);

                // Shrink the container back to zero height
                final int finalHeight = initialWidth / 3;

                final View row = containerPhotos;
                containerPhotos.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver observer = row.getViewTreeObserver();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            observer.removeOnGlobalLayoutListener(this);
                        }
                        expandedRows.put(idol.getId(), false);
                        ValueAnimator anim = ValueAnimator.ofInt(finalHeight, 0);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int val = (Integer) animation.getAnimatedValue();
                                ViewGroup.LayoutParams p = row.getLayoutParams();
                                p.height = val;
                                row.setLayoutParams(p);
                            }
                        });
                        anim.setDuration(300); // animation time
                        anim.start();
                    }
                });
            } else {
                param.height = 0;
                containerPhotos.setLayoutParams(param);
            }
        }
    }
}
