package net.ib.mn.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.CoinplusActivity;
import net.ib.mn.activity.EventActivity;
import net.ib.mn.activity.IdolQuizMainActivity;
import net.ib.mn.activity.ItemShopActivity;
import net.ib.mn.activity.KinActivity;
import net.ib.mn.activity.MyInfoActivity;
import net.ib.mn.activity.MyWritesActivity;
import net.ib.mn.activity.MyheartActivity;
import net.ib.mn.activity.NoticeActivity;
import net.ib.mn.activity.SettingActivity;
import net.ib.mn.activity.StatsActivity;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * Menu tab showing the account summary, links to other screens, and badges for unread notices and
 * events.
 */
public class MyInfoFragment extends BaseFragment implements View.OnClickListener {

    private ImageView levelView;
    private ImageView photoView;
    private TextView nameView;
    private View myWritesButton;
    private View myInfoButton;
    private View myHeartButton;
    private View menu1Button;
    private ImageView eventBadge;
    private ImageView noticeBadge;
    private View menu3Button;
    private View accountInfoView;
    private View noticeMenuButton;
    private View eventMenuButton;
    private View quizMenuButton;
    private View freeboardMenuButton;
    private View statsMenuButton;
    private View settingMenuButton;
    private View changeAppButton;
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        photoView = (ImageView) view.findViewById(R.id.photo);
        nameView = (TextView) view.findViewById(R.id.name);
        myWritesButton = view.findViewById(R.id.btn_mywrites);
        myHeartButton = view.findViewById(R.id.btn_myheart);
        levelView = (ImageView) view.findViewById(R.id.level);
        noticeBadge = (ImageView) view.findViewById(R.id.new_notice);
        noticeMenuButton = view.findViewById(R.id.btn_menu_notice);
        eventMenuButton = view.findViewById(R.id.btn_menu_event);
        quizMenuButton = view.findViewById(R.id.btn_menu_quiz);
        freeboardMenuButton = view.findViewById(R.id.btn_menu_freeboard);
        statsMenuButton = view.findViewById(R.id.btn_menu_stats);
        settingMenuButton = view.findViewById(R.id.btn_menu_setting);
        changeAppButton = view.findViewById(R.id.btn_menu_change_app);
        menu1Button = view.findViewById(R.id.btn_menu1);
        menu3Button = view.findViewById(R.id.btn_menu3);
        eventBadge = (ImageView) view.findViewById(R.id.new_event);
        accountInfoView = view.findViewById(R.id.account_info);
        myInfoButton = view.findViewById(R.id.btn_myinfo);
        imageLoader = IdolApplication.getInstance(getActivity()).getGlobalImageLoader();

        // Without an account the summary area is hidden, but every menu entry is still wired. The
        // entries that need a login check Util.needsLogin when tapped.
        IdolAccount account = IdolAccount.getAccount(getBaseActivity());
        if (account != null) {
            nameView.setText(account.getUserName());
            nameView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("name", nameView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(
                            getActivity(),
                            R.string.copied_to_clipboard,
                            Toast.LENGTH_SHORT
                    ).show();
                    // Returning false leaves the long press unconsumed, so the click listener set
                    // on nameView below can still run when the finger lifts.
                    return false;
                }
            });
            // A null or empty profile URL leaves photoView with its layout image.
            if (account.getProfileUrl() != null && !account.getProfileUrl().equals("")) {
                imageLoader.displayImage(account.getProfileUrl(false), photoView);
            }
            levelView.setImageBitmap(Util.getLevelImage(getBaseActivity(), account.getUserModel()));
            accountInfoView.setVisibility(View.VISIBLE);
        } else {
            accountInfoView.setVisibility(View.GONE);
        }

        photoView.setOnClickListener(this);
        levelView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        noticeMenuButton.setOnClickListener(this);
        eventMenuButton.setOnClickListener(this);
        quizMenuButton.setOnClickListener(this);
        freeboardMenuButton.setOnClickListener(this);
        statsMenuButton.setOnClickListener(this);
        settingMenuButton.setOnClickListener(this);
        menu1Button.setOnClickListener(this);
        menu3Button.setOnClickListener(this);
        changeAppButton.setOnClickListener(this);
        myInfoButton.setOnClickListener(this);
        myHeartButton.setOnClickListener(this);
        myWritesButton.setOnClickListener(this);
        String language = Util.getSystemLanguage(getActivity());
        // The quiz entry is hidden for any system language not starting with "ko". A null language
        // keeps it visible.
        if (language != null && !language.startsWith("ko")) {
            quizMenuButton.setVisibility(View.GONE);
        }

        ApiResources.getNoticesIdList(
                getContext(),
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // notice_list arrives as comma-separated ids, for example "3,7,9" giving
                        // ["3","7","9"]. It is cached in preferences for onUserVisibilityChanged,
                        // which is skipped when the fragment has no context. An empty string hides
                        // the badge.
                        if (response.optBoolean("success")) {
                            String noticeList = response.optString("notice_list");
                            if (!noticeList.equals("")) {
                                String[] idlist = noticeList.split(",");
                                if (getContext() != null) {
                                    Util.setPreference(getContext(), "notice_list", noticeList);
                                }
                                updateNoticeBadge(idlist);
                            } else {
                                noticeBadge.setVisibility(View.GONE);
                            }
                        } else {
                            String message = ErrorControl.getErrorMessage(getContext(), response);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new RobustErrorListener(getBaseActivity(), this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        Toast.makeText(getContext(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if(Util.isDebug()) {
                            showMessage(message);
                        }
                    }
                }
        );

        // 이벤트 배지 설정
        ApiResources.getEventIdList(
                getContext(),
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Same flow as the notice request, with "event_list" and the event badge.
                        if (response.optBoolean("success")) {
                            String eventList = response.optString("event_list");
                            if (!eventList.equals("")) {
                                String[] idlist = eventList.split(",");
                                if (getContext() != null) {
                                    Util.setPreference(getContext(), "event_list", eventList);
                                }
                                updateEventBadge(idlist);
                            } else {
                                eventBadge.setVisibility(View.GONE);
                            }
                        } else {
                            String message = ErrorControl.getErrorMessage(getContext(), response);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new RobustErrorListener(getBaseActivity(), this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        Toast.makeText(getContext(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if(Util.isDebug()) {
                            showMessage(message);
                        }
                    }
                }
        );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Photo, level and name open the same screen as btn_myinfo, but only btn_myinfo
            // records a tracking event.
            case R.id.photo:
            case R.id.level:
            case R.id.name:
                Intent i = MyInfoActivity.createIntent(getActivity());
                startActivity(i);
                break;
            case R.id.btn_menu_notice:
                Intent intent = NoticeActivity.createIntent(getActivity());
                startActivity(intent);
                break;
            case R.id.btn_menu_event:
                Intent eventIntent = EventActivity.createIntent(getActivity());
                startActivity(eventIntent);
                break;
            case R.id.btn_menu_quiz:
                trackEvent("button_press", "menu_quiz");
                Intent quizIntent = IdolQuizMainActivity.newIntent(getActivity());
                startActivity(quizIntent);
                break;
            case R.id.btn_menu_freeboard:
                // Login-gated entries return before tracking when Util.needsLogin reports that no
                // login is present.
                if (Util.needsLogin(getBaseActivity()))
                    return;
                trackEvent("button_press", "menu_board");
                Intent intent2 = KinActivity.createIntent(getActivity());
                startActivity(intent2);
                break;
            case R.id.btn_menu_stats:
                trackEvent("button_press", "menu_record");
                Intent intent1 = StatsActivity.createIntent(getActivity());
                startActivity(intent1);
                break;
            case R.id.btn_menu_setting:
                if (Util.needsLogin(getBaseActivity()))
                    return;
                trackEvent("button_press", "menu_setting");
                Intent intent3 = SettingActivity.createIntent(getActivity());
                startActivity(intent3);
                break;
            case R.id.btn_menu1:
                startActivity(new Intent(getActivity(), ItemShopActivity.class));
                break;
            case R.id.btn_menu3:
                if (Util.needsLogin(getBaseActivity()))
                    return;
                Intent intent4 = CoinplusActivity.createIntent(getActivity());
                startActivity(intent4);
                break;
            case R.id.btn_myinfo:
                trackEvent("button_press", "menu_profile");
                Intent infoIntent = MyInfoActivity.createIntent(getActivity());
                startActivity(infoIntent);
                break;
            case R.id.btn_myheart:
                if (Util.needsLogin(getBaseActivity()))
                    return;
                trackEvent("button_press", "menu_myheart");
                Intent heartIntent = MyheartActivity.createIntent(getActivity());
                startActivity(heartIntent);
                break;
            case R.id.btn_mywrites:
                if (Util.needsLogin(getBaseActivity()))
                    return;
                trackEvent("button_press", "menu_activity");
                Intent wIntent = MyWritesActivity.newIntent(getActivity());
                startActivity(wIntent);
                break;
            case R.id.btn_menu_change_app:
                trackEvent("button_press", "menu_actor");
                // Launches the other app if it is installed. Otherwise it opens the store app
                // through a market: URI, and if nothing handles that, the web store page.
                final String packageName = "com.exodus.myloveactor";
                PackageManager pm = getBaseActivity().getPackageManager();
                Intent marketIntent = pm.getLaunchIntentForPackage(packageName);
                if (marketIntent != null) {
                    startActivity(marketIntent);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" +
                                "?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play" +
                                ".google" +
                                ".com/store/apps/details?id=" + packageName)));
                    }
                }
                break;
        }
    }

    @Override
    protected void onUserVisibilityChanged(boolean isVisibleHint) {
        super.onUserVisibilityChanged(isVisibleHint);
        // This path can only hide badges, never show them. It hides a badge only when every listed
        // id is found in the read list.
        if (isVisibleHint) {
            // 이벤트
            String event_read = Util.getPreference(getActivity(), "event_read");
            String event_list = Util.getPreference(getContext(), "event_list");
            String[] events_read = event_read.split(",");
            String[] events_list = event_list.split(",");
            // 목록 비교
            if(allRead(events_list, events_read)) {
                eventBadge.setVisibility(View.GONE);
            }

            // 노티스
            String notice_read = Util.getPreference(getActivity(), "notice_read");
            String notice_list = Util.getPreference(getContext(), "notice_list");
            String[] notice_reads = notice_read.split(",");
            String[] notice_lists = notice_list.split(",");
            if(allRead(notice_lists, notice_reads)) {
                noticeBadge.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The badge is hidden first and shown only when some listed id is missing from the read list;
     * the return value says whether it is shown. Example: ids ["3","7"] with read "3" gives module
     * 1, which is not 2, so the badge is visible.
     */
    private boolean updateNoticeBadge(String[] idlist) {
        String read_all = Util.getPreference(getActivity(), "notice_read");
        String[] read_list = read_all.split(",");

        // 공지사항 목록 갖고 있는 array가 널이면 false반환
        noticeBadge.setVisibility(View.GONE);
        if (idlist == null) {
            return false;
        }

        // An empty read preference with at least one listed id shows the badge without checking
        // individual ids.
        if(idlist.length != 0 && read_all.equals("")) {
            // 읽은 목록이 비어 있으면 새 공지가 있는 것으로 표시
            noticeBadge.setVisibility(View.VISIBLE);
            return true;
        } else {
            // module counts listed ids already read; a duplicate id in idlist is counted each time
            // it appears.
            int module = 0;
            for (int i = 0; i < idlist.length; i++) {
                if (Util.arrayContains(idlist[i], read_list)) {
                    module++;
                }
            }

            // 전부 다 읽은 상태임.
            if (idlist.length == module) return false;

            noticeBadge.setVisibility(View.VISIBLE);
            return true;
        }
    }

    private boolean allRead(String[] idlist, String[] read_list) {
        for (String id : idlist) {
            if (!Util.arrayContains(id, read_list)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rules as updateNoticeBadge, using the "event_read" preference and the event badge.
     */
    private boolean updateEventBadge(String[] idlist) {

        String read_all = Util.getPreference(getActivity(), "event_read");
        String[] read_list = read_all.split(",");

        // 이벤트 목록 갖고 있는 array가 널이면 false반환
        eventBadge.setVisibility(View.GONE);
        if (idlist == null) {
            return false;
        }

        if(idlist.length != 0 && read_all.equals("")) {
            // 읽은 목록이 비어 있으면 새 이벤트가 있는 것으로 표시
            eventBadge.setVisibility(View.VISIBLE);
            return true;
        } else {
            int module = 0;
            for (int i = 0; i < idlist.length; i++) {
                if (Util.arrayContains(idlist[i], read_list)) {
                    module++;
                }
            }

            // 전부 다 읽은 상태임.
            if (idlist.length == module) return false;

            eventBadge.setVisibility(View.VISIBLE);
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IdolAccount account = IdolAccount.getAccount(getBaseActivity());
        if (account != null) {
            // An empty user name triggers fetchUserInfo with no callback, while the name shown
            // below comes from the same account object at once.
            if (account.getUserName().isEmpty()) {
                IdolAccount.getAccount(getBaseActivity()).fetchUserInfo(getActivity(), null);
            }
            nameView.setText(account.getUserName());
            // The level image is refreshed here only when a profile URL is present.
            if (account.getProfileUrl() != null && !account.getProfileUrl().equals("")) {
                imageLoader.displayImage(account.getProfileUrl(false), photoView);
                levelView.setImageBitmap(Util.getLevelImage(getBaseActivity(), account.getUserModel()));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
