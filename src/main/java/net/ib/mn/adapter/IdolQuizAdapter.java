/*
 * Shows quiz entries as quiz_list_item rows, each with the quiz content prefixed by "Q. ".
 */
package net.ib.mn.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.model.QuizModel;

public class IdolQuizAdapter extends ArrayAdapter<QuizModel> {

    private Context context;

    public IdolQuizAdapter(Context context) {
        super(context, R.layout.quiz_list_item);
        this.context = context;
    }



    @Override
    protected void bindView(View view, QuizModel model, int i) {
        final TextView quiz = (TextView) view.findViewById(R.id.quiz);

        quiz.setText("Q. "+model.getContent());
    }
}
