/*
 * Binds CommentModel rows. A comment with no writer shows only a loading placeholder. Otherwise
 * the row shows the writer's nickname, photo, level image and optional emoticon, the creation
 * time, and the content with mentions drawn as highlighted names. Taps on the placeholder, the
 * name and the photo all go to one OnItemClickListener, which receives the tapped view and the
 * comment.
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.exodus.myloveidol.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.CommentModel;
import net.ib.mn.utils.Util;

public class CommentAdapter extends ArrayAdapter<CommentModel> {
    private ImageLoader imageLoader;
    private Context context;
    /**
     * Matches mentions written as @{digits:name}. Group 1 is the digits and group 2 is the name,
     * which stops at the first closing brace.
     */
    private Pattern mentionPattern = Pattern.compile("@\\{(\\d+)\\:(([^\\}]+))\\}");
    private OnItemClickListener listener;
    /**
     * Can be set or replaced at any time, because each click handler reads the field when tapped.
     * A null listener makes taps do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    public CommentAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.comment_item);
        this.context = context;
        this.imageLoader = imageLoader;

    }

    @Override
    protected void bindView(View view, final CommentModel item, int position) {
        TextView tvLevel = (TextView)view.findViewById(R.id.tv_level);
        final TextView tvName = (TextView)view.findViewById(R.id.name);
        final ImageView ivPhoto = (ImageView)view.findViewById(R.id.photo);
        final TextView tvContent = (TextView) view.findViewById(R.id.content);
        TextView tvTime = (TextView) view.findViewById(R.id.created_time);
        ImageView ivLevel = (ImageView) view.findViewById(R.id.level);
        final ImageView ivEmoticon = (ImageView) view.findViewById(R.id.emoticon);
        final TextView tvLoading = (TextView) view.findViewById(R.id.loading);
        View containerView = view.findViewById(R.id.comment_container);

        // A null writer marks a placeholder row. Only the loading view is shown, tapping it
        // reports the comment to the listener, and binding stops before any writer field is read.
        if(item.getWriter() == null) {
            tvLoading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(tvLoading, item);
                    }
                }
            });
            tvLoading.setVisibility(View.VISIBLE);
            containerView.setVisibility(View.GONE);
            return;
        } else {
            tvLoading.setVisibility(View.GONE);
            containerView.setVisibility(View.VISIBLE);
        }

        tvName.setText("\u200e"+item.getWriter().getNickname()); // LTR 맨앞에

        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onItemClick(tvName, item);
                }
            }
        });


        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onItemClick(ivPhoto, item);
                }
            }
        });

        String content = item.getContent();
        String author = null;
        //멘션적용
        Matcher mentionMatcher = mentionPattern.matcher(content);
        tvContent.setText("");
        Editable editable = Editable.Factory.getInstance().newEditable("");
        int copyIndex = 0;
        // Rebuilds the content piece by piece. Plain text between matches is copied, and each
        // match is replaced by its name alone, drawn bold in the mention colors. For example, "hi
        // @{7:Ann} ok" becomes "hi Ann ok" with Ann highlighted.
        while (mentionMatcher.find()) {
            int startIndex = mentionMatcher.start();
            int endIndex = mentionMatcher.end();
            editable.append(content.substring(copyIndex, startIndex));
            mentionMatcher.group(1);
            author = mentionMatcher.group(2);
            copyIndex = endIndex;
            // The name group cannot hold '}', so extra closing braces right after a match are
            // moved into the name: "@{7:a}}x" shows the name "a}". A brace that is the last
            // character stays plain text.
            while (endIndex < content.length()-1 && content.substring(endIndex, endIndex+1).equals("}")) {
                author += "}";
                copyIndex++;
                endIndex++;
            }
            SpannableStringBuilder mention = new SpannableStringBuilder();
            mention.append(author);
            mention.setSpan(new StyleSpan(Typeface.BOLD), 0, mention.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mention.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.mention_bg)), 0, mention.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mention.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mention_fg)), 0, mention.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editable.append(mention);
        }
        // Copies the text after the last mention, or the whole content when there is no mention.
        editable.append(content.substring(copyIndex, content.length()));

        tvContent.setText(editable);

        // 작성 시간 표시
        Date createdAt = getItem(position).getCreatedAt();
        // A missing creation time leaves the time text empty; otherwise it uses a medium date with
        // a short time in the default locale.
        if(createdAt == null) {
            tvTime.setText("");
        } else {
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            String strCreatedAt = formatter.format(createdAt);

            tvTime.setText(strCreatedAt);
        }

        // 이미지 설정
        if(item.getWriter().getImageUrl() != null) {
            imageLoader.displayImage(item.getWriter().getImageUrl(), ivPhoto);
        } else {
            ivPhoto.setImageResource(R.drawable.menu_profile_default2);
        }

        // 레벨 표시
        ivLevel.setImageBitmap(Util.getLevelImage(context, item.getWriter()));

        // 코멘트 이모티콘 표시
        if(item.getWriter().getEmoticon() == null || item.getWriter().getEmoticon().getEmojiUrl() == null) {
            ivEmoticon.setVisibility(View.GONE);
        } else {
            ivEmoticon.setVisibility(View.VISIBLE);
            imageLoader.displayImage(item.getWriter().getEmoticon().getEmojiUrl(), ivEmoticon);
        }

    }

    /**
     * Implemented by the screen, which tells taps apart by the view passed in: the loading text,
     * the name or the photo.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, CommentModel item);
    }
}
