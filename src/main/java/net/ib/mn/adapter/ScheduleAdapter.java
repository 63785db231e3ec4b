/*
 * Binds each schedule row: title, start time unless the item is all-day, comment count, category
 * icon, and three vote buttons for yes ("Y"), no ("N") and duplicate ("D"), each with on/off
 * styling. Edit and remove buttons appear only for the schedule's author, or for an account whose
 * heart value is exactly 10 or 30. Taps are forwarded to five listener interfaces supplied at
 * construction. A vote tap passes through gates in a fixed order: isVotable, then hasVoteLevel,
 * then whether any vote already exists. A confirmed vote calls the vote listener and updates the
 * model and row views straight away. The last part of bindView restyles all three buttons from
 * schedule.getVote().
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.ScheduleModel;
import net.ib.mn.utils.Util;

public class ScheduleAdapter extends ArrayAdapter<ScheduleModel> {

    private Context context;
    private ImageLoader imageLoader;
    private ScheduleEditClickListener editListener;
    private ScheduleRemoveClickListener removeListener;
    private ScheduleDetailClickListener detailListener;
    private ScheduleVoteClickListener voteListener;
    private ScheduleCommentClickListener commentListener;
    /**
     * Compared with the schedule author's id to decide whether edit and remove are shown.
     */
    private int userId;
    /**
     * isVotable and hasVoteLevel are fixed at construction and apply to every row; they choose
     * which message a vote tap shows before any vote is allowed.
     */
    private boolean isVotable;
    private boolean hasVoteLevel;


    public ScheduleAdapter(Context context, ImageLoader imageLoader,
                           int userId,
                           boolean isVotable,
                           boolean hasVoteLevel,
                           ScheduleEditClickListener editListener,
                           ScheduleRemoveClickListener removeListener,
                           ScheduleDetailClickListener detailListener,
                           ScheduleVoteClickListener voteListener,
                           ScheduleCommentClickListener commentListener) {
        super(context, R.layout.schedule_item);
        this.imageLoader = imageLoader;
        this.editListener = editListener;
        this.removeListener = removeListener;
        this.detailListener = detailListener;
        this.context = context;
        this.voteListener = voteListener;
        this.commentListener = commentListener;
        this.userId = userId;
        this.isVotable = isVotable;
        this.hasVoteLevel = hasVoteLevel;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    protected void bindView(final View itemView, final ScheduleModel schedule, final int position) {
        // The views are looked up as locals on every bind. The report views are final because the
        // confirm-dialog callbacks change them after bindView returns.
        TextView dateText = (TextView) itemView.findViewById(R.id.schedule_date);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.schedule_icon);
        TextView titleText = (TextView) itemView.findViewById(R.id.schedule_title);
        TextView commentText = (TextView) itemView.findViewById(R.id.schedule_comment);
        ImageButton editView = (ImageButton) itemView.findViewById(R.id.btn_edit);
        ImageButton removeView = (ImageButton) itemView.findViewById(R.id.btn_remove);

        final ImageView iv_report1 = (ImageView) itemView.findViewById(R.id.iv_report1);
        final TextView tv_report1 = (TextView) itemView.findViewById(R.id.tv_report1);

        final ImageView iv_report2 = (ImageView) itemView.findViewById(R.id.iv_report2);
        final TextView tv_report2 = (TextView) itemView.findViewById(R.id.tv_report2);

        final ImageView iv_report3 = (ImageView) itemView.findViewById(R.id.iv_report3);
        final TextView tv_report3 = (TextView) itemView.findViewById(R.id.tv_report3);

        View layout1 = (View) itemView.findViewById(R.id.report1);
        View layout2 = (View) itemView.findViewById(R.id.report2);
        View layout3 = (View) itemView.findViewById(R.id.report3);

        //commentButton
        View comment = (View) itemView.findViewById(R.id.comment);

        //schedule_detail
        final View rl_detail = (View) itemView.findViewById(R.id.schedule_detail);

        titleText.setText(schedule.getTitle());
        // An allday value of exactly 1 hides the time line. Any other value shows the start
        // formatted as "a h:mm" in the default locale, so 2:05 in the afternoon reads "PM 2:05" in
        // English.
        if (schedule.getAllday() == 1) {
            dateText.setVisibility(View.GONE);
        } else {
            SimpleDateFormat timeFormat = new SimpleDateFormat("a h:mm");
            dateText.setText(timeFormat.format(schedule.getDtstart()));
            dateText.setVisibility(View.VISIBLE);
        }
        // Only the count is shown here; comment taps go to commentListener below.
        commentText.setText(String.valueOf(schedule.getNum_comments()));

        // With a null category the icon is cleared.
        if (schedule.getCategory() != null) {
            // Util.getScheduleIcon maps the category to a drawable resource id.
            iconView.setImageResource(Util.getScheduleIcon(schedule.getCategory()));
        } else {
            iconView.setImageDrawable(null);
        }

        // A null author skips the id comparison, so only the account's heart check can show the
        // buttons. The click listeners are attached only in the visible branch.
        IdolAccount account = IdolAccount.getAccount(context);
        if ((schedule.getUser() != null && schedule.getUser().getId() == userId)
                || account.getHeart() == 10 || account.getHeart() == 30) {
            editView.setVisibility(View.VISIBLE);
            removeView.setVisibility(View.VISIBLE);

            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole model is passed so the listener can prefill an editor.
                    editListener.onEditClick(v, schedule);
                }
            });

            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes both the schedule id and the row position, captured when the row was
                    // bound.
                    removeListener.onRemoveClick(v, schedule.getId(), position);
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden buttons take no space in the row.
            editView.setVisibility(View.GONE);
            removeView.setVisibility(View.GONE);
        }

        // Detail and comment taps work no matter what the vote state or ownership is.
        rl_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailListener.onDetailClick(v, schedule);
            }
        });

        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentListener.onCommentClick(v, schedule, position);
            }
        });

        // All three vote handlers use the same gates. Not votable shows schedule_eval_most.
        // Votable without the level shows schedule_eval_level, filled with ConfigModel's
        // scheduleVoteLevel. A null vote opens a confirm dialog. Any stored vote shows
        // schedule_eval_done, so all three buttons are blocked once getVote() is non-null.
        layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isVotable) {
                    Util.showMessageDialog(context,
                            null,
                            context.getString(R.string.schedule_eval_most),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);
                } else if (!hasVoteLevel) {
                    Util.showMessageDialog(context,
                            null,
                            String.format(context.getString(R.string.schedule_eval_level),
                                    String.valueOf(ConfigModel.getInstance(context).scheduleVoteLevel)),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);
                } else if (schedule.getVote() == null) {
                    String msg = context.getString(R.string.schedule_yes);
                    // On OK, the listener is called first; then the yes button is lit, the vote is
                    // set to "Y" and num_yes is increased on the local model. Nothing here waits
                    // for or reverts on the listener's outcome, so the row shows the vote at once.
                    // Setting the vote also sends later taps on any of the three buttons to the
                    // "done" message.
                    Util.showConfirmDialog(context, null, msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { // ok
                            voteListener.onVote(schedule.getId(), "Y");
                            iv_report1.setImageResource(R.drawable.btn_schedule_yes_on);
                            tv_report1.setTextColor(Color.parseColor("#ff4444"));
                            schedule.setVote("Y");
                            schedule.setNum_yes(schedule.getNum_yes() + 1);
                            tv_report1.setText(String.valueOf(schedule.getNum_yes()));
                            Util.closeDialog();
                        }
                    }, new View.OnClickListener() { // cancel
                        @Override
                        public void onClick(View v) {
                            // Cancel only closes the dialog; the model and views stay as they
                            // were.
                            Util.closeDialog();
                        }
                    });
                } else {
                    Util.showMessageDialog(context
                            , null
                            , context.getString(R.string.schedule_eval_done)
                            , new View.OnClickListener() {  // ok
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }
                            , true);
                }
            }
        });

        // Same gates as the yes button. A confirmed tap records "N", lights the no button and
        // increases num_no.
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isVotable) {
                    Util.showMessageDialog(context,
                            null,
                            context.getString(R.string.schedule_eval_most),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);
                } else if (!hasVoteLevel) {
                    Util.showMessageDialog(context,
                            null,
                            String.format(context.getString(R.string.schedule_eval_level),
                                    String.valueOf(ConfigModel.getInstance(context).scheduleVoteLevel)),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);
                } else if (schedule.getVote() == null) {
                    String msg = context.getString(R.string.schedule_no);
                    // The order matches the yes handler: listener call, view update, model update,
                    // counter refresh, then closing the dialog.
                    Util.showConfirmDialog(context, null, msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { // ok
                            voteListener.onVote(schedule.getId(), "N");
                            iv_report2.setImageResource(R.drawable.btn_schedule_no_on);
                            tv_report2.setTextColor(Color.parseColor("#ff4444"));
                            schedule.setVote("N");
                            schedule.setNum_no(schedule.getNum_no() + 1);
                            tv_report2.setText(String.valueOf(schedule.getNum_no()));
                            Util.closeDialog();
                        }
                    }, new View.OnClickListener() { // cancel
                        @Override
                        public void onClick(View v) {
                            Util.closeDialog();
                        }
                    });
                } else {
                    Util.showMessageDialog(context
                            , null
                            , context.getString(R.string.schedule_eval_done)
                            , new View.OnClickListener() {  // ok
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }
                            , true);
                }
            }
        });

        // Same gates as the other two buttons. A confirmed tap records "D" and lights the
        // duplicate button, but changes no counter.
        layout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isVotable) {
                    Util.showMessageDialog(context,
                            null,
                            context.getString(R.string.schedule_eval_most),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);
                } else if (!hasVoteLevel) {
                    Util.showMessageDialog(context,
                            null,
                            String.format(context.getString(R.string.schedule_eval_level),
                                    String.valueOf(ConfigModel.getInstance(context).scheduleVoteLevel)),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }, true);
                } else if (schedule.getVote() == null) {
                    String msg = context.getString(R.string.schedule_dupl);
                    Util.showConfirmDialog(context, null, msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { // ok
                            // tv_report3 only changes colour here; this method never sets its
                            // text.
                            voteListener.onVote(schedule.getId(), "D");
                            iv_report3.setImageResource(R.drawable.btn_schedule_overlap_on);
                            tv_report3.setTextColor(Color.parseColor("#ff4444"));
                            schedule.setVote("D");
                            Util.closeDialog();
                        }
                    }, new View.OnClickListener() { // cancel
                        @Override
                        public void onClick(View v) {
                            Util.closeDialog();
                        }
                    });
                } else {
                    // Reached whenever a vote of any type already exists, not only a duplicate
                    // vote.
                    Util.showMessageDialog(context
                            , null
                            , context.getString(R.string.schedule_eval_done)
                            , new View.OnClickListener() {  // ok
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                }
                            }
                            , true);
                }
            }
        });

        //좋아요 일정 색상
        if (schedule.getVote() != null && schedule.getVote().equalsIgnoreCase("Y")) {
            // Each block compares the stored vote, ignoring case, and sets on or off for its
            // button on every bind, so a reused view drops any earlier styling. A vote of "Y", "N"
            // or "D" lights exactly one button; null or any other value leaves all three off.
            iv_report1.setImageResource(R.drawable.btn_schedule_yes_on);
            tv_report1.setTextColor(Color.parseColor("#ff4444"));
        } else {
            iv_report1.setImageResource(R.drawable.btn_schedule_yes_off);
            tv_report1.setTextColor(Color.parseColor("#aaaaaa"));
        }

        //싫어요 일정색상
        if (schedule.getVote() != null && schedule.getVote().equalsIgnoreCase("N")) {
            iv_report2.setImageResource(R.drawable.btn_schedule_no_on);
            tv_report2.setTextColor(Color.parseColor("#ff4444"));
        } else {
            iv_report2.setImageResource(R.drawable.btn_schedule_no_off);
            tv_report2.setTextColor(Color.parseColor("#aaaaaa"));
        }

        //중복일정 색상
        if (schedule.getVote() != null && schedule.getVote().equalsIgnoreCase("D")) {
            iv_report3.setImageResource(R.drawable.btn_schedule_overlap_on);
            tv_report3.setTextColor(Color.parseColor("#ff4444"));
        } else {
            iv_report3.setImageResource(R.drawable.btn_schedule_overlap_off);
            tv_report3.setTextColor(Color.parseColor("#aaaaaa"));
        }

        // The counts are written after the listeners are set up, so each bind shows the model's
        // current num_yes and num_no; the duplicate button has no count.
        tv_report1.setText(String.valueOf(schedule.getNum_yes()));
        tv_report2.setText(String.valueOf(schedule.getNum_no()));

    }

    /**
     * Each interface handles one kind of tap and is invoked only from bindView's click handlers.
     */
    public interface ScheduleEditClickListener {
        void onEditClick(View v, ScheduleModel schedule);
    }

    public interface ScheduleRemoveClickListener {
        /**
         * position is the index the row had when it was bound.
         */
        void onRemoveClick(View v, int scheduleId, int position);
    }

    public interface ScheduleDetailClickListener {
        void onDetailClick(View v, ScheduleModel schedule);
    }

    public interface ScheduleVoteClickListener {
        /**
         * s is "Y", "N" or "D", matching the button that was confirmed.
         */
        void onVote(int scheduleId, String s);
    }

    public interface ScheduleCommentClickListener {
        /**
         * Receives the model and the bound position, the same pair the remove listener gets.
         */
        void onCommentClick(View v, ScheduleModel schedule, int position);
    }
}
