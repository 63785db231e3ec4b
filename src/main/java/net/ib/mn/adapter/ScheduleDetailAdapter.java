/*
 * Renders a list of schedule entries, one row each, from a shared list of ScheduleModel objects
 * and a map from idol id to idol name. getView recycles rows through a ViewHolder and rebinds
 * every field, visibility and click listener on each call, so a reused row keeps nothing from its
 * last item. Actions are handed back through four listener interfaces given to the constructor:
 * comment, edit, delete and vote. A yes, no or duplicate vote passes three checks in a fixed order
 * before a confirm dialog; on confirm the adapter calls the vote listener and also updates the
 * model and the row in place.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.ScheduleModel;
import net.ib.mn.utils.Util;

public class ScheduleDetailAdapter extends BaseAdapter {

    private Context context;

    /**
     * Raw map from idol id to display name; lookups use Integer keys parsed from each schedule's
     * idol id list, so entries stored under other key types are never found.
     */
    private HashMap idolNames;
    private ArrayList<ScheduleModel> schedules;

    private int myUserId;
    /**
     * Fixed at construction; a false value makes every vote button show the level dialog instead
     * of voting.
     */
    private boolean meetsVoteLevel;
    /**
     * Fixed at construction and checked before the level: a false value shows the favorite-idol
     * dialog first, even when the level is also too low.
     */
    private boolean hasMostFavorite;

    private ScheduleVoteClickListener voteListener;
    private ScheduleDeleteClickListener deleteListener;
    private ScheduleCommentClickListener commentListener;
    private ScheduleEditClickListener editListener;

    private final LayoutInflater inflater;
    /**
     * Scratch array rewritten on each getView call with the current row's idol ids; no state
     * carries over between rows.
     */
    private String[] idolIds;
    /**
     * Holds the formatted date of the row above the one being bound; it is recomputed before each
     * use, so its earlier value never matters.
     */
    private static String previousDate="";

    /**
     * Caches the row's child views after the first inflate, so a recycled row skips the
     * findViewById lookups.
     */
    private class ViewHolder {
        TextView dateHeader;

        TextView scheduleTime;
        ImageView icon;
        TextView title;
        TextView commentCount;

        TextView idolNameText;
        TextView urlText;
        TextView infoText;

        View locationView;
        TextView mapText;

        ImageView userLevelIcon;
        TextView userNameText;

        ImageView editButton;
        ImageView deleteButton;

        ImageView yesIcon;
        TextView yesCount;

        ImageView noIcon;
        TextView noCount;

        ImageView duplicateIcon;
        TextView duplicateCount;

        View yesButton;
        View noButton;
        View duplicateButton;
        View commentButton;

        View idolWrapper;
        View urlWrapper;
        View infoWrapper;
    }

    /**
     * The listeners and both vote flags are stored once here; the vote buttons read the flags at
     * click time, and the constructor offers no way to change them.
     */
    public ScheduleDetailAdapter(Context context,
                                 HashMap idolNames,
                                 ArrayList<ScheduleModel> schedules,
                                 int myUserId,
                                 boolean hasMostFavorite,
                                 boolean meetsVoteLevel,
                                 ScheduleDeleteClickListener deleteListener,
                                 ScheduleEditClickListener editListener,
                                 ScheduleVoteClickListener voteListener,
                                 ScheduleCommentClickListener commentListener) {

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.context = context;
        this.idolNames = idolNames;
        this.schedules = schedules;
        this.myUserId = myUserId;

        this.deleteListener = deleteListener;
        this.editListener = editListener;
        this.voteListener = voteListener;
        this.commentListener = commentListener;

        this.hasMostFavorite = hasMostFavorite;
        this.meetsVoteLevel = meetsVoteLevel;
    }

    /**
     * Only swaps the list reference; the caller still has to call notifyDataSetChanged for the
     * rows to redraw.
     */
    public void setSchedules(ArrayList<ScheduleModel> schedules) {
        this.schedules = schedules;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return getSchedule(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ScheduleModel getSchedule(int position) {
        return schedules.get(position);
    }

    /**
     * Pattern yields year, two-digit month, two-digit day and the short weekday name, in the
     * default locale; getView compares these strings to decide where a new day begins.
     */
    public String formatDate(ScheduleModel schedule){
        return new SimpleDateFormat("yyyy. MM. dd. E").format(schedule.getDtstart());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A null convertView means no row is free to reuse: inflate one, look up its children once
        // and attach the holder as the tag, so the else branch can read it back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.schedule_detail_item, parent, false);
            holder = new ViewHolder();

            holder.dateHeader = (TextView) convertView.findViewById(R.id.date);
            holder.scheduleTime = (TextView) convertView.findViewById(R.id.schedule_date);
            holder.icon = (ImageView) convertView.findViewById(R.id.schedule_icon);
            holder.title = (TextView) convertView.findViewById(R.id.schedule_title);
            holder.commentCount = (TextView) convertView.findViewById(R.id.schedule_comment);

            holder.idolNameText = (TextView) convertView.findViewById(R.id.schedule_idol);
            holder.urlText = (TextView) convertView.findViewById(R.id.schedule_url);
            holder.infoText = (TextView) convertView.findViewById(R.id.schedule_info);

            holder.locationView = convertView.findViewById(R.id.schedule_location);
            holder.mapText = (TextView) convertView.findViewById(R.id.map_tv);

            holder.userLevelIcon = (ImageView) convertView.findViewById(R.id.schedule_user_level);
            holder.userNameText = (TextView) convertView.findViewById(R.id.schedule_user_name);

            holder.editButton = (ImageView) convertView.findViewById(R.id.schedule_edit);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.schedule_delete);

            holder.yesIcon = (ImageView) convertView.findViewById(R.id.iv_report1);
            holder.yesCount = (TextView) convertView.findViewById(R.id.tv_report1);

            holder.noIcon = (ImageView) convertView.findViewById(R.id.iv_report2);
            holder.noCount = (TextView) convertView.findViewById(R.id.tv_report2);

            holder.duplicateIcon = (ImageView) convertView.findViewById(R.id.iv_report3);
            holder.duplicateCount = (TextView) convertView.findViewById(R.id.tv_report3);

            holder.yesButton = convertView.findViewById(R.id.report1);
            holder.noButton = convertView.findViewById(R.id.report2);
            holder.duplicateButton = convertView.findViewById(R.id.report3);

            holder.commentButton = convertView.findViewById(R.id.comment);

            holder.idolWrapper = convertView.findViewById(R.id.schedule_idol_wrapper);
            holder.urlWrapper = convertView.findViewById(R.id.schedule_url_wrapper);
            holder.infoWrapper = convertView.findViewById(R.id.schedule_info_wrapper);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every lambda-style listener below captures this schedule and the holder, so a click acts
        // on the item that was bound when the listener was set.
        final ScheduleModel schedule = getSchedule(position);


        String date = formatDate(schedule);

        // The date header appears on the first row and wherever a row's day differs from the row
        // above; headers group only adjacent items, so the list must be sorted by date for each
        // day to get one header.
        if (position == 0) {
            holder.dateHeader.setText(date);
            holder.dateHeader.setVisibility(View.VISIBLE);
        } else {
            previousDate = formatDate(getSchedule(position-1));
            // Both strings use the same pattern, so this is effectively an equality test; for
            // example, two rows on the same day give identical strings and the second row hides
            // its header.
            if(!previousDate.startsWith(date)){
                holder.dateHeader.setText(date);
                holder.dateHeader.setVisibility(View.VISIBLE);
            } else {
                holder.dateHeader.setVisibility(View.GONE);
            }
        }

        // Rebound on every call so a recycled row reports its new schedule and position.
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentListener.onCommentClick(v, schedule, position);
            }
        });



        holder.title.setText(schedule.getTitle());


        // An all-day flag of exactly 1 hides the time; any other value shows it.
        if (schedule.getAllday() == 1) {
            holder.scheduleTime.setVisibility(View.GONE);
        } else {
            // Formats the start as the AM/PM marker followed by the hour from 1 to 12 and the
            // minutes, in the default locale.
            String scheduleTime = new SimpleDateFormat("a h:mm").format(schedule.getDtstart());
            holder.scheduleTime.setText(scheduleTime);
            holder.scheduleTime.setVisibility(View.VISIBLE);
        }




        // idols
        idolIds = schedule.getIdol_ids().toString().replace("[", "").replace("]", "").replaceAll("\\.0", "").split(",");

        // The id list is turned into text like "[3.0, 12.0]", stripped of brackets and ".0", then
        // split on commas into "3" and " 12"; each piece is trimmed before parsing, and the names
        // found are joined with commas.
        String idolNamesList = "";
        for (int i = 0; i < idolIds.length; i++) {
            // Skips blank pieces, such as the single empty string an empty list produces.
            if (!idolIds[i].isEmpty()) {
                // Ids with no entry in the name map are dropped, so an unknown idol leaves no gap
                // or stray comma in the joined list.
                if(idolNames.get(Integer.parseInt(idolIds[i].trim()))==null){
                    continue;
                }
                if (idolNamesList.isEmpty()) {
                    idolNamesList = idolNames.get(Integer.parseInt(idolIds[i].trim())).toString();
                } else {
                    idolNamesList += "," + idolNames.get(Integer.parseInt(idolIds[i].trim())).toString();
                }
            }
        }
        // The formatted text is read back later as the edit argument, so this must run before the
        // edit button is bound.
        holder.idolNameText.setText(Util.formatIdolNames(idolNamesList));
        // The idol row is shown even when no name matched, leaving its text empty in that case.
        holder.idolWrapper.setVisibility(View.VISIBLE);


        // url
        if (schedule.getUrl() != null && !schedule.getUrl().isEmpty()) {
            // Null and empty URLs take the same path and hide the row.
            holder.urlText.setText(schedule.getUrl());
            holder.urlWrapper.setVisibility(View.VISIBLE);
            // Turns web addresses in the text into tappable links.
            Linkify.addLinks(holder.urlText, Linkify.WEB_URLS);
        } else {
            holder.urlWrapper.setVisibility(View.GONE);
        }


        // extra
        if (schedule.getExtra() != null && !schedule.getExtra().isEmpty()) {
            // Null and empty extra text both hide the info row.
            holder.infoText.setText(schedule.getExtra());
            holder.infoWrapper.setVisibility(View.VISIBLE);
        } else {
            holder.infoWrapper.setVisibility(View.GONE);
        }




        // location
        if (schedule.getLocation() != null && !schedule.getLocation().isEmpty()) {
            // The location row appears only with a non-empty location name; the latitude and
            // longitude are not checked here.
            holder.locationView.setVisibility(View.VISIBLE);

            holder.mapText.setText(schedule.getLocation());

            holder.locationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a geo URI with the coordinates and the location name in parentheses
                    // as the pin label; a location such as "Hall" at 1.5,2.5 gives
                    // "geo:0,0?q=1.5,2.5(Hall)".
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + schedule.getLat() + "," + schedule.getLng() + "(" + schedule.getLocation() + ")"));
                    // Sends the intent to one named map activity instead of letting the system
                    // choose the handler.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    context.startActivity(intent);
                }
            });
        } else {
            holder.locationView.setVisibility(View.GONE);
        }

        // user
        if (schedule.getUser() == null) {
            // Entries with no author hide both the level icon and the nickname.
            holder.userLevelIcon.setVisibility(View.GONE);
            holder.userNameText.setVisibility(View.GONE);
        } else {
            holder.userLevelIcon.setVisibility(View.VISIBLE);
            holder.userNameText.setVisibility(View.VISIBLE);
            holder.userLevelIcon.setImageResource(Util.getLevelResId(context, schedule.getUser().getLevel()));
            holder.userNameText.setText(schedule.getUser().getNickname());
        }

        // Concatenation with an empty string turns the comment count into text.
        holder.commentCount.setText("" + schedule.getNum_comments());

        // A null category clears the icon, so a recycled view shows none.
        if (schedule.getCategory() != null) {
            // The category is mapped to a drawable resource id by the utility method.
            holder.icon.setImageResource(Util.getCategoryIconResId(schedule.getCategory()));
        } else {
            holder.icon.setImageDrawable(null);
        }

        // Edit and delete appear for the entry's author, and also whenever the stored account's
        // heart value is exactly 10 or 30, whoever wrote the entry.
        IdolAccount account = IdolAccount.getAccount(context);
        if ((schedule.getUser() != null && schedule.getUser().getId() == myUserId)
                || account.getHeart() == 10
                || account.getHeart() == 30) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);

            // Captured now because the listener runs later, after the text view may have been
            // rebound to another row.
            final String idolText = holder.idolNameText.getText().toString();

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editListener.onEdit(idolText, schedule);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteListener.onDelete(schedule.getId());
                }
            });
        } else {
            holder.editButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Yes, no and duplicate share one flow: the favorite-idol check, then the level check with
        // the configured level shown in the message, then a one-vote-per-entry check on the
        // model's vote field.
        holder.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!hasMostFavorite) {
                    // prevent user from voting when idol is not set
                    String message = context.getString(R.string.schedule_eval_most);

                    Util.showMessageDialog(context, null, message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);

                } else if (meetsVoteLevel == false) {
                    // prevent user from voting when user level is under some level

                    String message = String.format(context.getString(R.string.schedule_eval_level),
                            String.valueOf(ConfigModel.getInstance(context).scheduleVoteLevel));

                    Util.showMessageDialog(context, null, message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);

                } else {
                    // A null vote means this user has not voted; only then does the confirm dialog
                    // appear.
                    if (schedule.getVote() == null) {
                        String message = context.getString(R.string.schedule_yes);

                        Util.showConfirmDialog(context, null, message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The listener is told first, then the row and model are
                                        // updated locally, with no wait for a result, so the count
                                        // rises by one at once.
                                        voteListener.onVote(schedule.getId(), "Y");

                                        holder.yesIcon.setImageResource(R.drawable.btn_schedule_yes_on);
                                        holder.yesCount.setTextColor(Color.parseColor("#ff4444"));

                                        schedule.setVote("Y");
                                        // Increments the model too, so a later rebind of this row
                                        // shows the same count.
                                        schedule.setNum_yes(schedule.getNum_yes() + 1);
                                        holder.yesCount.setText(String.valueOf(schedule.getNum_yes()));
                                        
                                        Util.closeDialog();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Util.closeDialog();
                                    }
                                });
                    } else {
                        // prevent user from voting when a vote has been given
                        String message = context.getString(R.string.schedule_eval_done);

                        Util.showMessageDialog(context, null, message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Util.closeDialog();
                                    }
                                }, true);
                    }
                }
            }
        });

        // Same flow as the yes button, recording "N" and raising the no count.
        holder.noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!hasMostFavorite) {
                    // prevent user from voting when idol is not set
                    String message = context.getString(R.string.schedule_eval_most);

                    Util.showMessageDialog(context, null, message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);

                } else if (meetsVoteLevel == false) {
                    // prevent user from voting when user level is under some level

                    String message = String.format(context.getString(R.string.schedule_eval_level),
                            String.valueOf(ConfigModel.getInstance(context).scheduleVoteLevel));

                    Util.showMessageDialog(context, null, message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);

                } else {
                    if (schedule.getVote() == null) {
                        String message = context.getString(R.string.schedule_no);

                        Util.showConfirmDialog(context, null, message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        voteListener.onVote(schedule.getId(), "N");
                                        
                                        holder.noIcon.setImageResource(R.drawable.btn_schedule_no_on);
                                        holder.noCount.setTextColor(Color.parseColor("#ff4444"));

                                        schedule.setVote("N");
                                        schedule.setNum_no(schedule.getNum_no() + 1);
                                        holder.noCount.setText(String.valueOf(schedule.getNum_no()));
                                        
                                        Util.closeDialog();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Util.closeDialog();
                                    }
                                });
                    } else {
                        // prevent user from voting when a vote has been given
                        String message = context.getString(R.string.schedule_eval_done);

                        Util.showMessageDialog(context, null, message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Util.closeDialog();
                                    }
                                }, true);
                    }
                }


            }
        });

        // Same flow as yes and no, recording "D"; only the vote and the highlight change, with no
        // count incremented.
        holder.duplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!hasMostFavorite) {
                    // prevent user from voting when idol is not set
                    String message = context.getString(R.string.schedule_eval_most);

                    Util.showMessageDialog(context, null, message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);

                } else if (meetsVoteLevel == false) {
                    // prevent user from voting when user level is under some level

                    String message = String.format(context.getString(R.string.schedule_eval_level),
                            String.valueOf(ConfigModel.getInstance(context).scheduleVoteLevel));

                    Util.showMessageDialog(context, null, message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);

                } else {
                    if (schedule.getVote() == null) {
                        String message = context.getString(R.string.schedule_dupl);

                        Util.showConfirmDialog(context, null, message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        voteListener.onVote(schedule.getId(), "D");

                                        holder.duplicateIcon.setImageResource(R.drawable.btn_schedule_overlap_on);
                                        holder.duplicateCount.setTextColor(Color.parseColor("#ff4444"));

                                        schedule.setVote("D");
                                        
                                        Util.closeDialog();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Util.closeDialog();
                                    }
                                });
                    } else {
                        // prevent user from voting when a vote has been given
                        String message = context.getString(R.string.schedule_eval_done);

                        Util.showMessageDialog(context, null, message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Util.closeDialog();
                                    }
                                }, true);
                    }

                }
            }
        });


        // yes : change icon and change color when a vote has been given
        if (schedule.getVote() != null && schedule.getVote().equalsIgnoreCase("Y")) {
            // The comparison ignores case, so "y" also highlights yes; any vote other than this
            // one resets the icon and color, which keeps recycled rows consistent.
            holder.yesIcon.setImageResource(R.drawable.btn_schedule_yes_on);
            holder.yesCount.setTextColor(Color.parseColor("#ff4444"));
        } else {
            // default icon and count color
            holder.yesIcon.setImageResource(R.drawable.btn_schedule_yes_off);
            holder.yesCount.setTextColor(Color.parseColor("#aaaaaa"));
        }

        // no : change icon and change color when a vote has been given
        if (schedule.getVote() != null && schedule.getVote().equalsIgnoreCase("N")) {
            holder.noIcon.setImageResource(R.drawable.btn_schedule_no_on);
            holder.noCount.setTextColor(Color.parseColor("#ff4444"));
        } else {
            // default icon and count color
            holder.noIcon.setImageResource(R.drawable.btn_schedule_no_off);
            holder.noCount.setTextColor(Color.parseColor("#aaaaaa"));
        }

        // duplicate : change icon and change color when a vote has been given
        if (schedule.getVote() != null && schedule.getVote().equalsIgnoreCase("D")) {
            holder.duplicateIcon.setImageResource(R.drawable.btn_schedule_overlap_on);
            holder.duplicateCount.setTextColor(Color.parseColor("#ff4444"));
        } else {
            // default icon and count color
            holder.duplicateIcon.setImageResource(R.drawable.btn_schedule_overlap_off);
            holder.duplicateCount.setTextColor(Color.parseColor("#aaaaaa"));
        }

        // Counts are set after the highlight colors; the duplicate count text is not set anywhere
        // in this adapter.
        holder.yesCount.setText(String.valueOf(schedule.getNum_yes()));
        holder.noCount.setText(String.valueOf(schedule.getNum_no()));

        return convertView;
    }

    /**
     * Receives only the schedule id; removing the entry from the list and refreshing is up to the
     * implementer.
     */
    public interface ScheduleDeleteClickListener {
        public void onDelete(int scheduleId);
    }

    /**
     * Receives the joined, formatted idol names as shown in the row, together with the schedule.
     */
    public interface ScheduleEditClickListener {
        public void onEdit(String idolText, ScheduleModel schedule);
    }

    public interface ScheduleCommentClickListener {
        public void onCommentClick(View v, ScheduleModel schedule, int position);
    }

    /**
     * The vote argument is one of "Y", "N" or "D", as sent by the three vote buttons.
     */
    public interface ScheduleVoteClickListener {
        public void onVote(int scheduleId, String vote);
    }
}
