/*
 * Lists purchasable shop items as item_shop_item rows with an image, title and two descriptions. A
 * row's buy button does not purchase directly; it hands that row's model to
 * ItemShopActivity.showPurchaseDialog, which is why the adapter takes that activity type rather
 * than a plain Context.
 */
package net.ib.mn.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.activity.ItemShopActivity;
import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.ItemShopModel;

public class ItemShopAdapter extends ArrayAdapter<ItemShopModel> {

    private ItemShopActivity activity;

    public ItemShopAdapter(ItemShopActivity activity) {
        super(activity, R.layout.item_shop_item);
        this.activity = activity;
    }

    @Override
    protected void bindView(View view, final ItemShopModel model, int i) {
        ImageView imageImage = (ImageView) view.findViewById(R.id.image);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        TextView descriptionText = (TextView) view.findViewById(R.id.description);
        TextView description2Text = (TextView) view.findViewById(R.id.description2);
        Button purchaseBtn = (Button) view.findViewById(R.id.btn_buy);
        // Set on every bind so the button always refers to the model of the row it is currently
        // showing.
        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPurchaseDialog(model);
            }
        });

        // imageResource is used as a drawable resource id, not a URL.
        imageImage.setImageResource(model.imageResource);
        titleText.setText(model.title);
        descriptionText.setText(model.description);
        description2Text.setText(model.description2);
    }
}
