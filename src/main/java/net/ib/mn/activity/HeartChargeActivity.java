/*
 * Shows a list of entries supplied by the NASWall library and starts a reward flow when one is
 * tapped. onCreate wires the ListView to the nested Adapter, then calls NASWall.a with the
 * signed-in account's email. Its success callback appends the delivered list and refreshes the
 * view, and its failure callback shows an alert with the numeric result. onItemClick hands the
 * tapped item back to NASWall. On success, the returned scheme string is parsed into an Intent and
 * launched; on error, a toast shows the code.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.exodus.myloveidol.R;
import com.idol.app.IdolApplication;
import com.nextapps.naswall.NASWall;
import com.nextapps.naswall.a;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.ArrayAdapter;

public class HeartChargeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private Adapter adapter;


    public HeartChargeActivity() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heartcharge);

        listView = (ListView)findViewById(android.R.id.list);
        adapter = new Adapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Rows reach the screen only through this callback: the int overload reports a failure
        // code and the list overload supplies the rows.
        NASWall.a(this, IdolAccount.getAccount(this).getEmail(), new NASWall.a() {

            @Override
            public void a(int result) {
                showAlert("광고를 불러오는데 실패하였습니다("+result+")");
            }

            @Override
            public void a(ArrayList<a> campaigns) {
                adapter.addAll(campaigns);
                // Without this refresh the ListView would keep drawing the old, empty data after
                // the rows are added.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Captured so the anonymous callback below can start activities and show toasts against
        // this activity.
        final Context context = this;

        NASWall.a(this, adapter.getItem(position), new NASWall.c() {
            @Override
            public void a(a campaign, String rewardScheme) {
                try {
                    // parseUri with flags 0 reads the scheme string as an intent URI; a malformed
                    // string throws and is swallowed by the empty catch, so nothing visible
                    // happens.
                    Intent intent = Intent.parseUri(rewardScheme, 0);
                    if(intent != null) {
                        // Adding BROWSABLE and clearing component and selector stops the parsed
                        // URI from naming an explicit target, so the launch goes through normal
                        // resolution like a tapped web link.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void a(a campaign, int errorCode) {
                String message;
                String code = "["+errorCode+"] ";

                // Two codes get their own message, and any other code falls to default; for
                // example -30000 shows "[-30000] " followed by the generic text.
                switch(errorCode){
                    case -10001:
                        message = code + "종료된 캠페인입니다.";
                        break;
                    case -20001:
                        message = code + "이미 참여한 캠페인입니다.";
                        break;
                    default:
                        message = code + "캠페인에 참여할 수 없습니다.";
                        break;
                }

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void a(a campaign) {

            }

        });
    }

    /**
     * Binds each charge_item row: the value of d() goes to the ImageLoader for the icon, and b()
     * and c() fill the title and sub_title views.
     */
    private static class Adapter extends ArrayAdapter<a>{

        private ImageLoader imageLoader4;

        public Adapter(Context context) {
            super(context, R.layout.charge_item);

            // The loader is looked up once per adapter and reused for every row it binds.
            imageLoader4 = IdolApplication.getInstance(context).getGlobalImageLoader();
        }

        @Override
        protected void bindView(View view, a item, int pos) {
            ImageView i1 = (ImageView)view.findViewById(R.id.icon);
            TextView t1 = (TextView)view.findViewById(R.id.title);

            TextView t2 = (TextView)view.findViewById(R.id.sub_title);
            TextView t3 = (TextView)view.findViewById(R.id.charge_heart);

            imageLoader4.displayImage(item.d(), i1);

            t1.setText(item.b());
            t2.setText(item.c());
            // The heart amount is the fixed text "50" for every row rather than a value taken from
            // the item.
            t3.setText("50");
        }
    }
}
