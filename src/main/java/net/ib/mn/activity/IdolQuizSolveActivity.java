/*
 * Runs a timed multiple-choice quiz session: it fetches a batch of quizzes for one idol or for all
 * idols, shows them one at a time, and reports solved and failed quiz ids to the server.
 * fetchQuizzes fills quizList and calls unregisterCurrentActivity. That method renders the quiz at
 * questionIndex, derives the correct choice number from the encoded answer, and starts the
 * timeCheck countdown once the choices are visible. A choice tap or a time-out leads to
 * showResult, which either moves to the next question after a delay or ends the session on the
 * first wrong answer. questionIndex, the two id strings, session, finished and the timer thread
 * are the state shared across these steps.
 */
package net.ib.mn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.model.QuizModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every tap on the quiz screen goes through onClick, which switches on the view id.
 */
public class IdolQuizSolveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Callback for a successful submission; every call of submitAnswers in this class passes null,
     * so it is never invoked here.
     */
    public interface OnSubmitAnswersListener{
        void onAnswersSubmitted();
    }

    private TextView quizNumberView;
    private TextView contentView;
    private TextView choice1View;
    private TextView choice2View;
    private TextView choice3View;
    private TextView choice4View;
    private TextView writerLabelView;
    private TextView writerView;
    private ImageView writerIconView;
    private TextView descriptionView;
    private ImageView contentImageView;
    private View choiceWrapper;
    private View solveOView;
    private View solveXView;
    private View reportView;
    private TextView solveLabelOView;
    private TextView solveLabelXView;
    private ProgressBar timeLimitBar;
    private View solveView;
    private Dialog reportDialog;
    private AnimationDrawable animation;

    /**
     * Quizzes from the current fetch, indexed by questionIndex; cleared at the start of each fetch
     * response.
     */
    private ArrayList<QuizModel> quizList = new ArrayList<>();
    /**
     * Size of the last response's objects array, compared with quizMin to decide whether the
     * session can start at all.
     */
    private int objectCount;
    private int tryCount;
    /**
     * Current account id, one of the inputs of the answer derivation in unregisterCurrentActivity.
     */
    private int userId;
    private int idolId;
    private int quizId;
    private String description;
    /**
     * r1 and r2 from the server, replaced on every fetch and used with cAnswer to compute
     * answerIndex; randomR1 is also the final divisor, so an r1 of zero makes that division throw
     * ArithmeticException.
     */
    private int randomR1;
    private int randomR2;
    /**
     * Encoded answer of the quiz on screen; answerIndex holds the choice number derived from it
     * and is compared with the tapped choice.
     */
    private long cAnswer;
    private int answerIndex;

    private int maxCount;
    /**
     * Upper bound on questions per session; 50 when the extra is missing.
     */
    private int quizMax;
    /**
     * Minimum number of quizzes a response must hold to start, and the batch size for interim
     * submissions; 10 when the extra is missing.
     */
    private int quizMin;
    /**
     * solvedIds is comma-separated; neither string is cleared after a submit, so each submit
     * carries every id recorded so far in the session.
     */
    private String solvedIds;
    private String failedIds;
    /**
     * -1 until the first successful fetch stores the server's session; later responses never
     * overwrite it.
     */
    private int session;
    /**
     * Set once the session ends by a wrong answer, a time-out or the last question; it decides
     * what back and the O button do.
     */
    private Boolean finished;
    /**
     * Index of the next quiz to render; it is incremented only when a question's choices become
     * visible, so while a question is on screen it equals that question's one-based number.
     */
    private int questionIndex;

    private ImageLoader imageLoader;

    private String url;
    /**
     * One countdown thread for the whole activity; it is reset and started for each question and
     * stopped on each answer.
     */
    timeCheck timer;

    /**
     * Extra keys here must match the ones read in onCreate; an idol of 0 selects quizzes from all
     * idols.
     */
    public static Intent createIntent(Context context, int idol, int quiz_max, int quiz_min, int tryCount, int max_count){
        Intent intent = new Intent(context, IdolQuizSolveActivity.class);
        intent.putExtra("idol", idol);
        intent.putExtra("quizmax", quiz_max);
        intent.putExtra("quizmin", quiz_min);
        intent.putExtra("trycount", tryCount);
        intent.putExtra("maxcount", max_count);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.menu_quiz);

        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            Util.log("ImageLoader Reloaded!!!!!!");
            imageLoader = IdolApplication.getInstance(this).getGlobalImageLoader();
        }

        setContentView(R.layout.activity_quiz_solve);

        quizNumberView = (TextView) findViewById(R.id.quizNumber);
        contentView = (TextView) findViewById(R.id.quizContent);
        choice1View = (TextView) findViewById(R.id.quizChoice1);
        choice2View = (TextView) findViewById(R.id.quizChoice2);
        choice3View = (TextView) findViewById(R.id.quizChoice3);
        choice4View = (TextView) findViewById(R.id.quizChoice4);
        writerLabelView = (TextView) findViewById(R.id.quizWriterLabel);
        writerView = (TextView) findViewById(R.id.quizWriter);
        writerIconView = (ImageView) findViewById(R.id.quizWriterIcon);
        contentImageView = (ImageView) findViewById(R.id.quizContentImage);
        choiceWrapper = findViewById(R.id.quizChoiceWrapper);
        descriptionView = (TextView) findViewById(R.id.quizDescription);

        solveOView = findViewById(R.id.quizSolveO);
        solveXView = findViewById(R.id.quizSolveX);
        reportView = findViewById(R.id.quizReport);
        solveLabelOView = (TextView) findViewById(R.id.quizSolveLabelO);
        solveLabelXView = (TextView) findViewById(R.id.quizSolveLabelX);
        timeLimitBar = (ProgressBar) findViewById(R.id.timeLimit);
        solveView = findViewById(R.id.quizSolve);
        writerLabelView.setText(getString(R.string.quiz_writer) + " : ");

        // Missing extras fall back to idol 0, quizmax 50 and quizmin 10.
        final Intent intent = getIntent();
        idolId = intent.getIntExtra("idol", 0);
        quizMax = intent.getIntExtra("quizmax", 50);
        quizMin = intent.getIntExtra("quizmin", 10);
        tryCount = intent.getIntExtra("trycount", 0);
        maxCount = intent.getIntExtra("maxcount", 0);
        questionIndex = 0;
        finished = false;

        // Idol 0 requests the unfiltered list; any other id is sent as the idol query parameter.
        if (idolId == 0){
            url = "/api/v1/quiz/show/";
        } else {
            url = "/api/v1/quiz/show/?idol=" + idolId;
        }
        fetchQuizzes(IdolQuizSolveActivity.this, url);

        // Empty id strings and a session of -1 mark a fresh session with nothing recorded yet.
        solvedIds = "";
        failedIds = "";
        session = -1;

        userId = IdolAccount.getAccount(IdolQuizSolveActivity.this).getUserModel().getId();

        Drawable drawable = getResources().getDrawable(R.drawable.progressbar_quiz);
        timeLimitBar.setProgressDrawable(drawable);

        // The background is read back as an AnimationDrawable so showResult and onClick can start
        // and stop it.
        solveView.setBackgroundResource(R.drawable.animation_quiz_solve);
        animation = (AnimationDrawable) solveView.getBackground();

        choice1View.setOnClickListener(this);
        choice2View.setOnClickListener(this);
        choice3View.setOnClickListener(this);
        choice4View.setOnClickListener(this);
        solveOView.setOnClickListener(this);
        solveXView.setOnClickListener(this);
        reportView.setOnClickListener(this);

        // The thread starts now but idles until startCounting, which runs only after the first
        // question is shown.
        timer = new timeCheck();
        timer.start();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag and interrupting the sleeping thread ends its polling loop.
        if (timer != null) {
            timer.stopCounting();
            timer.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Choice taps count only while the countdown runs; once an answer or a time-out has called
        // stopCounting, further taps are ignored.
        int i = v.getId();
        switch (i) {
            case R.id.quizChoice1:
                if(timer.isCounting()) showResult(1);
                break;
            case R.id.quizChoice2:
                if(timer.isCounting()) showResult(2);
                break;
            case R.id.quizChoice3:
                if(timer.isCounting()) showResult(3);
                break;
            case R.id.quizChoice4:
                if(timer.isCounting()) showResult(4);
                break;
            // showResult makes this button visible only in its session-complete branch; when
            // finished it closes the screen, otherwise it renders the quiz at questionIndex.
            case R.id.quizSolveO:
                animation.stop();
                if(finished) {
                    timer.stopCounting();
                    timer.interrupt();
                    finish();
                } else unregisterCurrentActivity();
                break;
            // Leaves after a failure; showResult has already submitted the result.
            case R.id.quizSolveX:
                timer.stopCounting();
                timer.interrupt();
                finish();
                break;
            case R.id.quizReport:
                showReportDialog(IdolQuizSolveActivity.this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A mid-session exit needs confirmation; confirming appends the current quiz to failedIds,
        // stops the timer, closes the screen and submits the ids collected so far.
        if(!finished) {
            Util.showConfirmDialog(IdolQuizSolveActivity.this,null, Util.highlightText(Util.highlightText(new SpannableString(getString(R.string.quiz_confirm_exit) + "\n"
                    + getString(R.string.quiz_confirm_exit2)), getString(R.string.quiz_confirm_exit_highlight1), Color.parseColor("#ff4444")), getString(R.string.quiz_confirm_exit_highlight2), Color.parseColor("#ff4444")), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failedIds += quizId;
                    Util.closeDialog();
                    timer.stopCounting();
                    timer.interrupt();
                    finish();
                    submitAnswers(IdolQuizSolveActivity.this, null);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.closeDialog();
                }
            });
        } else {
            // The results were already submitted when finished was set, so back just closes.
            timer.stopCounting();
            timer.interrupt();
            finish();
        }
    }

    /**
     * Shows the outcome for the given choice number, where -1 comes from the timer's time-out;
     * stopping the timer first keeps later taps from counting.
     */
    public void showResult(int answer){
        descriptionView.setText(description);
        descriptionView.setVisibility(View.VISIBLE);
        choiceWrapper.setVisibility(View.GONE);
        contentImageView.setVisibility(View.VISIBLE);
        solveOView.setVisibility(View.GONE);
        solveXView.setVisibility(View.GONE);
        reportView.setVisibility(View.GONE);
        solveLabelOView.setVisibility(View.GONE);
        solveLabelXView.setVisibility(View.GONE);
        timer.stopCounting();
        // answerIndex was derived when this question was rendered.
        if (answer == answerIndex){
            solveView.bringToFront();
            solveView.setVisibility(View.VISIBLE);
            animation.start();

            // Builds a comma-separated list, e.g. ids 12 then 34 give "12" and then "12,34".
            if(solvedIds.isEmpty()) {
                solvedIds += quizId;
            } else {
                solvedIds += ("," + quizId);
            }

            contentImageView.setImageResource(R.drawable.icon_quiz_o);
            contentView.setText(getString(R.string.quiz_correct));

            // 문제 끝남
            if(questionIndex == quizMax || questionIndex == quizList.size()) {
                // questionIndex already counts this question, so reaching quizMax or the list size
                // means the last one was answered, e.g. quizMax 50 with 50 quizzes ends after the
                // fiftieth.
                submitAnswers(this, null);
                finished = true;
                solveLabelOView.setText(Util.highlightText(String.format(getString(R.string.quiz_complete), questionIndex),
                    "" + questionIndex, Color.parseColor("#ff4444")));
                solveLabelOView.setVisibility(View.VISIBLE);
                solveOView.setVisibility(View.VISIBLE);
            } else {
                // With quizMin 10, an interim submit goes out after the 10th, 20th and 30th
                // correct answers.
                if(questionIndex % quizMin == 0) { //quizmin개 단위로 submit
                    submitAnswers(this, null);
                }
                // After 2000 ms the animation stops and the next quiz is rendered; questionIndex
                // already points at it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // 다음 문제로 넘어감
                        animation.stop();
                        unregisterCurrentActivity();
                    }
                }, 2000);   // 2초후에 실행
            }
        } else {
            // A wrong answer or a time-out ends the session at once and submits everything
            // collected so far.
            finished = true;

            failedIds += quizId;
            submitAnswers(this, null);

            contentImageView.setImageResource(R.drawable.icon_quiz_x);
            if(answer == -1){
                contentView.setText(getString(R.string.quiz_time_over));
            }else {
                contentView.setText(getString(R.string.quiz_incorrect));
            }
            // questionIndex - 1 is the number answered correctly before this one, e.g. failing the
            // third question reports 2.
            solveLabelXView.setText(Util.highlightText(String.format(getString(R.string.quiz_fail), questionIndex-1),
                    "" + (questionIndex-1), Color.parseColor("#ff4444")));
            solveXView.setVisibility(View.VISIBLE);
            reportView.setVisibility(View.VISIBLE);
            solveLabelXView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders quizList at questionIndex: it hides the result views, fills text, writer and image,
     * and starts the countdown only when the choices show. showResult ends the session when the
     * index reaches the list size, so the get calls here stay in range on the normal path.
     */
    public void unregisterCurrentActivity(){
        contentImageView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        choiceWrapper.setVisibility(View.GONE);
        solveOView.setVisibility(View.GONE);
        solveXView.setVisibility(View.GONE);
        reportView.setVisibility(View.GONE);
        solveLabelOView.setVisibility(View.GONE);
        solveLabelXView.setVisibility(View.GONE);
        solveView.setVisibility(View.GONE);

        quizId = quizList.get(questionIndex).getId();
        cAnswer = quizList.get(questionIndex).getC_answer();

        // decode the correct choice from the encoded answer and the server's r1/r2
        int a1 = (quizId % 90) + 10;
        // For non-negative inputs, a1 falls in 10..99 and a2 in 10..999, while a3 and a4 fall in
        // 0..7.
        int a2 = (userId % 990) + 10;
        int a3 = (randomR1 + a1) % 8;
        int a4 = randomR2 % 8;
        // The order of steps is: XOR cAnswer with randomR1 * a4, shift right by a3 bits, subtract
        // a1 * a2 * randomR2, then integer-divide by randomR1, truncating toward zero; showResult
        // compares the result with the tapped choice number.
        answerIndex = (int) (((cAnswer ^ (randomR1 * a4)) >> a3) - a1 * a2 * randomR2) / randomR1;

        description = quizList.get(questionIndex).getDescription();
        quizNumberView.setText("QUIZ-" + (questionIndex + 1));
        // In all-idols mode the question is prefixed with the idol's name in parentheses.
        if(idolId == 0)
            contentView.setText("(" + quizList.get(questionIndex).getIdolName() + ") " + quizList.get(questionIndex).getContent());
        else
            contentView.setText(quizList.get(questionIndex).getContent());
        choice1View.setText(quizList.get(questionIndex).getChoice1());
        choice2View.setText(quizList.get(questionIndex).getChoice2());
        choice3View.setText(quizList.get(questionIndex).getChoice3());
        choice4View.setText(quizList.get(questionIndex).getChoice4());

        // A quiz without a user has no writer, so the whole writer row is hidden.
        if(quizList.get(questionIndex).getUser() == null){
            writerLabelView.setVisibility(View.GONE);
            writerIconView.setVisibility(View.GONE);
            writerView.setVisibility(View.GONE);
        }else {
            writerLabelView.setVisibility(View.VISIBLE);
            writerIconView.setVisibility(View.VISIBLE);
            writerView.setVisibility(View.VISIBLE);
            writerIconView.setImageBitmap(Util.getUserIcon(IdolQuizSolveActivity.this, quizList.get(questionIndex).getUser()));
            writerView.setText(quizList.get(questionIndex).getUser().getNickname());
        }


        // With an image, the choices and the countdown wait until loading completes, so loading
        // time is not charged against the 15 s.
        if(!quizList.get(questionIndex).getImageUrl().isEmpty()){
            imageLoader.displayImage(quizList.get(questionIndex).getImageUrl(), contentImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // questionIndex has not moved on failure, so a retry renders this same quiz
                    // again.
                    showRetryDialog();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    contentImageView.setVisibility(View.VISIBLE);
                    choiceWrapper.setVisibility(View.VISIBLE);
                    // Incrementing only here keeps questionIndex equal to the one-based number of
                    // the visible question, which showResult relies on.
                    questionIndex++;
                    timer.reset();
                    timer.startCounting();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }else {
            // Without an image the question becomes answerable at once.
            choiceWrapper.setVisibility(View.VISIBLE);
            questionIndex++;
            timer.reset();
            timer.startCounting();
        }
    }

    /**
     * Loads a batch from url and renders the first quiz; r1 and r2 are replaced on every response,
     * while session keeps its first value.
     */
    public void fetchQuizzes(final Context context, String url) {
        ApiResources.getQuizzes(IdolQuizSolveActivity.this, url, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                final Gson gson = IdolGson.createGson();
                // The list is cleared before the success check, so an unsuccessful response also
                // empties it.
                quizList.clear();
                if (response.optBoolean("success")) {
                    try {
                        objectCount = response.getJSONArray("objects").length();
                        if(session == -1) session = response.optInt("session");
                        randomR1 = response.getInt("r1");
                        randomR2 = response.getInt("r2");

                        // With too few quizzes the user can only dismiss the message, which stops
                        // the timer and closes the screen.
                        if(objectCount < quizMin) {
                            // 개수가 부족하면 풀 수 없다
                            Util.showMessageDialog(context,null, getString(R.string.quiz_unavailable_not_enough), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                    timer.stopCounting();
                                    timer.interrupt();
                                    finish();
                                }
                            });
                        } else {
                            JSONArray objects = response.getJSONArray("objects");
                            for (int i = 0; i < objects.length(); i++) {
                                JSONObject jsonObject = objects.getJSONObject(i);
                                QuizModel quiz = gson.fromJson(jsonObject.toString(), QuizModel.class);
                                quizList.add(quiz);
                            }

                            // On the first fetch questionIndex is still 0, so this shows the first
                            // quiz.
                            unregisterCurrentActivity();
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    // The server's error message is shown as a short toast.
                    String msg = ErrorControl.getErrorMessage(context, response);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String content) {
                // Network error details are shown only when Util.isDebugMode() is true.
                if (Util.isDebugMode()) {
                    showMessage(content);
                }
            }
        });
    }

    /**
     * Sends the accumulated solved and failed ids with the idol and session; the progress
     * indicator opened here is closed in both the response and the error callback.
     */
    public void submitAnswers(final Context context, final OnSubmitAnswersListener listener) {
        Util.showProgress(this);
        ApiResources.submitQuizAnswers(IdolQuizSolveActivity.this, solvedIds, failedIds, idolId, session, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean("success")) {
                    if(listener != null) {
                        listener.onAnswersSubmitted();
                    }
                } else {
                    String msg = ErrorControl.getErrorMessage(context, response);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
                Util.closeProgress();
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String content) {
                if (Util.isDebugMode()) {
                    showMessage(content);
                }
                Util.closeProgress();
            }
        });
    }

    /**
     * Lets the user report the current quizId with free text; a successful report ends with the
     * dialog and the activity closed.
     */
    public void showReportDialog(final Context context){
        reportDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.7f;
        lpWindow.gravity = Gravity.CENTER;
        reportDialog.getWindow().setAttributes(lpWindow);
        reportDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reportDialog.setContentView(R.layout.dialog_quiz_report);
        reportDialog.setCanceledOnTouchOutside(false);
        reportDialog.setCancelable(true);

        final Button okButton = (Button) reportDialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) reportDialog.findViewById(R.id.btn_cancel);
        final EditText contentInput = (EditText) reportDialog.findViewById(R.id.quizReportContent);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentInput.getText().toString();
                // Disabled until a response arrives, so repeated taps cannot send duplicate
                // reports; each failure path enables it again.
                okButton.setEnabled(false);

                ApiResources.reportQuiz(context, quizId, content, new RobustListener(IdolQuizSolveActivity.this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response.optBoolean("success")) {
                            Util.showMessageDialog(context, null, getString(R.string.report_done), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.closeDialog();
                                    // Only a dialog that is still showing is dismissed, and any
                                    // exception from dismissing is ignored before the activity
                                    // finishes.
                                    if (reportDialog != null && reportDialog.isShowing()) {
                                        try {
                                            reportDialog.dismiss();
                                        } catch (Exception e) {
                                        }
                                    }
                                    finish();
                                }
                            });
                        } else {
                            String errorMsg = ErrorControl.getErrorMessage(context, response);
                            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                            okButton.setEnabled(true);
                        }
                    }
                }, new RobustErrorListener(IdolQuizSolveActivity.this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String errorRes) {
                        Toast.makeText(context, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if (Util.isDebugMode()) {
                            showMessage(errorRes);
                        }
                        okButton.setEnabled(true);
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.dismiss();
            }
        });
        // A transparent window background lets the dialog layout show over the 0.7 dim.
        try {
            reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            reportDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Offered when a quiz image fails to load: retry renders the same quiz again, and cancel
     * closes the screen.
     */
    private void showRetryDialog(){
        Util.showChoiceDialog(IdolQuizSolveActivity.this, null,
                getString(R.string.error_abnormal_default),
                R.string.btn_retry, R.string.btn_cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeDialog();
                        unregisterCurrentActivity();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeDialog();
                        finish();
                    }
                });
    }

    /**
     * startCounting and stopCounting toggle the volatile running flag from the main thread; run
     * compares the clock with deadline while that flag is set.
     */
    private class timeCheck extends Thread {
        private long deadline;
        private volatile boolean running;
        public void reset(){
            // Sets a limit 15000 ms from now and fills the bar; progress values are remaining
            // milliseconds.
            deadline = System.currentTimeMillis() + 15000; // 15s
            timeLimitBar.setProgress(15000);
        }
        @Override
        public void run(){
            // 끝날때까지, 15초 체크를 effective하게 하기 위해 초 단위를 0.3초로 나누어 체크한다.
            try{
                // The loop tests the outer timer field, which refers to this thread; an interrupt
                // from onDestroy or a close action makes sleep throw, which ends run.
                while (!timer.isInterrupted()){
                    // While idle, the thread wakes every 300 ms to check whether counting has
                    // started.
                    sleep(300);
                    while(running){
                        // left is read before the 50 ms sleep, so the bar shows a value up to
                        // about 50 ms old; e.g. 4000 ms after reset it shows 11000.
                        final int left = (int)(deadline - System.currentTimeMillis());
                        sleep(50);
                        timeLimitBar.setProgress(left < 0 ? 0 : left);
                        // Stopping first makes the time-out fire once; the result is then shown on
                        // the main thread.
                        if (left < 0){
                            // 시간 초과! 틀린 것으로 처리함
                            stopCounting();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 이미 답을 선택한 경우에는 처리하지 않음
                                    if (choiceWrapper.getVisibility() == View.VISIBLE) {
                                        showResult(-1);
                                    }
                                }
                            });
                        }
                    }
                }
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        public void startCounting(){
            running = true;
        }
        public void stopCounting(){
            running = false;
        }
        /**
         * onClick reads this to accept choice taps only during a countdown.
         */
        public Boolean isCounting(){
            return running;
        }
    }
}
