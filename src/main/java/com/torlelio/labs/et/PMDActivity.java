/*
 * Runs a matching drill: each answer's text is a button that the user drags from a pool
 * (textsLayout) into one of a grid of picture slots (tableLayout), with one slot per answer.
 * prepareTableLayout builds the slots and registers them as drop zones on the draggable main
 * layout, and showQuestion fills the pool and the slots. Two one-shot layout listeners size the
 * slots and buttons once real dimensions are known. The next button first checks that the pool
 * holds no buttons, then scores each slot against the answer at the same index, and on a later
 * press moves on. Placements, pool order and the accepted state are packed into a SavePMD across
 * configuration changes and unpacked by handleRetainedData.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public class PMDActivity extends QuestionActivity
{
    /**
     * Count of slots judged wrong by updateAnswersUI. A slot is wrong when it is empty, holds more
     * than one view, or holds the wrong text, so zero means all are correct.
     */
    private int wrongAnswers;

    private TableLayout tableLayout;
    /**
     * Pool of answer buttons not yet placed; buttonWidth and buttonHeight are derived from its
     * measured size and shared by every answer button and every slot's text area.
     */
    private PMDLayout textsLayout;

    /**
     * Both stay zero until the pool's first real layout pass. While they are zero, buttons keep
     * their default size and onSizeChanged does not run fitText.
     */
    private int buttonWidth;
    private int buttonHeight;

    // activity state
    private boolean answersAccepted;

    /**
     * One holder per grid slot in row-major order, so index i here pairs with answers.get(i).
     */
    private LinkedList<ViewHolder> holders = new LinkedList<ViewHolder>();
    private LinkedList<TableRow> tableRows = new LinkedList<TableRow>();

    /**
     * Keyed by the slot's expected Answer and holding the text actually dropped there, which may
     * differ. It is filled by onRetainNonConfigurationInstance and read by updateTableContent to
     * put buttons back into their slots.
     */
    private HashMap<Answer, String> chosenAnswers = new HashMap<Answer, String>();
    /**
     * Texts still in the pool, kept in insertion order so a restored screen lays them out in the
     * same shuffled order; as a set, it stores a repeated text only once.
     */
    private LinkedHashSet<String>   unchosenAnswers = new LinkedHashSet<String>();

    private ArrayList<WrappingTextButton> buttons = new ArrayList<WrappingTextButton>();
    /**
     * Smallest font size in sp that any button has needed so far. fitText starts its search from
     * it, so all buttons end up with one common size.
     */
    private float minTextSize = DEFAULT_MIN_TEXT_SIZE;

    private final static float DEFAULT_MIN_TEXT_SIZE = 100;

    /**
     * Spacing in dp around grid slots; dpToPx converts it to pixels before use.
     */
    private final static int GRID_HORIZONTAL_SPACING_DP = 10;
    private final static int GRID_VERTICAL_SPACING_DP = 5;

    private final static int TEXTS_LAYOUT_HORIZONTAL_GAP_DP = GRID_HORIZONTAL_SPACING_DP;
    private final static int TEXTS_LAYOUT_VERTICAL_GAP_DP = GRID_VERTICAL_SPACING_DP;

    private int dpToPx(int dp)
    {
        return (int)TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * In landscape all answers sit in one row, with 4 columns when none are loaded; otherwise
     * there are 2 columns.
     */
    private int getTableColumnsNumber()
    {
        return (getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE) ? 
                ((answers != null && answers.size() > 0) ? answers.size() : 4) : 2;
    }

    /**
     * Matches getTableColumnsNumber: one row in landscape. Otherwise it is half the answers
     * rounded up, e.g. 5 answers give (5+1)/2 = 3 rows, and 2 rows when none are loaded.
     */
    private int getTableRowsNumber()
    {
        return (getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE) ? 1 : 
                ((answers != null && answers.size() > 0) ? (answers.size() + 1) / 2 : 2);
    }

    @Override
    protected void initUI()
    {
        context = this;
        setContentView(R.layout.activity_pmd);

        mainLayout = findViewById(R.id.pmd_mainLayout);

        tableLayout = findViewById(R.id.pmd_tableLayout);
        // The grid is built now, but getWidth and getHeight are zero before the first layout, so
        // the listener below sizes the slots once the table has been measured.
        prepareTableLayout();

        tableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed at once so this listener sizes the slots only on the first layout;
                // showQuestion calls adjustTableSize itself when the table already has a width.
                tableLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                adjustTableSize();
            }
        });

        textsLayout = findViewById(R.id.pmd_textsLayout);

        textsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                int textsLayoutHeight = textsLayout.getHeight();
                int textsLayoutWidth = textsLayout.getWidth();

                // in case the method gets called before the layout has been properly initialized
                if(textsLayoutHeight <= 0 || textsLayoutWidth <= 0)
                {
                    return;
                }

                // Removed only after a real size has been seen, so a zero-size pass leaves the
                // listener in place to try again.
                textsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int rows = getTableRowsNumber();
                int vGap = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, TEXTS_LAYOUT_VERTICAL_GAP_DP,
                    getResources().getDisplayMetrics());
                textsLayout.setVerticalGap(vGap);
                // The button cell takes 90% of the pool height, less padding and the gaps between
                // rows, split across the rows; e.g. height 400, no padding, 2 rows and a 10 px gap
                // give (360 - 10) / 2 = 175.
                buttonHeight = ((int)(textsLayoutHeight * 0.90f)
                    - textsLayout.getPaddingTop() - textsLayout.getPaddingBottom()
                    - (rows - 1) * vGap) / rows;

                int columns = getTableColumnsNumber();
                int hGap = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, TEXTS_LAYOUT_HORIZONTAL_GAP_DP,
                    getResources().getDisplayMetrics());
                textsLayout.setHorizontalGap(hGap);
                // Same split for width: e.g. width 1000, no padding, 2 columns and a 10 px gap
                // give (900 - 10) / 2 = 445.
                buttonWidth = ((int)(textsLayoutWidth * 0.90f)
                    - textsLayout.getPaddingLeft() - textsLayout.getPaddingRight()
                    - (columns - 1) * hGap) / columns;

                // addButtonWithAnswer leaves buttons made before these sizes were known unsized,
                // so each one is sized and its text refit here.
                for(WrappingTextButton button : buttons)
                {
                    updateButtonSize(button);
                    button.fitText();
                }

                // Slot text areas get the same size as a button, so a dropped button fills its
                // slot.
                updateTextLayoutSize();
            }
        });

        // Reset so the first fit starts again from the largest size.
        minTextSize = DEFAULT_MIN_TEXT_SIZE;

        if(getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT)
        {
            // The pool's own column count depends on orientation alone, not on
            // getTableColumnsNumber.
            textsLayout.setColumns(2);
        }
        else
        {
            textsLayout.setColumns(4);
        }

        resultText = findViewById(R.id.pmd_resultText);
        progressBar = findViewById(R.id.pmd_progress);
        nextButton = findViewById(R.id.pmd_nextButton);
        super.initUI();
    }

    private void updateButtonSize(WrappingTextButton button)
    {
        button.setHeight(buttonHeight);
        button.setWidth(buttonWidth);
        // The font size in pixels is 75% of the button height less padding; fitText may then
        // replace it with a size in sp that fits the text.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            (buttonHeight
                - button.getPaddingLeft() - button.getPaddingRight()) * 0.75f);
    }

    public Button addButtonWithAnswer(String answer, ViewGroup parent)
    {
        // Every answer button is made here and added to buttons so later sizing passes and fitText
        // can reach it; the list is cleared only in onNextQuestionAvailable.
        WrappingTextButton button = new WrappingTextButton(context, null,
            android.R.attr.buttonStyleSmall);

        button.setBackgroundResource(R.drawable.pmd_button_border);
        button.setTextColor(Color.WHITE);
        buttons.add(button);

        // Until the pool has been measured the sizes are zero, so the layout listener sizes the
        // button later.
        if(buttonHeight > 0 && buttonWidth > 0)
        {
            updateButtonSize(button);
        }

        // The button takes no clicks itself. Moving it is left to mainLayout, where it is
        // registered as draggable with parent as its starting container.
        button.setClickable(false);

        button.setText(answer);
        button.setGravity(Gravity.CENTER);
        parent.addView(button);
        ((DraggableRelativeLayout)mainLayout).addDraggableView(button, parent);
        return button;
    }

    @Override
    protected void showQuestion(boolean nextQuestion)
    {
        // Pool buttons are always recreated below, so the old ones are dropped first.
        textsLayout.removeAllViews();
        if(nextQuestion)
        {
            // nextQuestion marks a fresh question: answers are reloaded and the pool order is
            // reshuffled. Otherwise the retained unchosenAnswers order is reused.
            answers = new ArrayList<Answer>(Arrays.asList(
                selectedDrill.getQuestions()[currentQuestion].getAnswers()));

            // The pool is refilled from a shuffled copy, so answers keeps slot order, which
            // scoring and the slot pictures rely on.
            unchosenAnswers.clear();

            ArrayList<Answer> answersList = new ArrayList<Answer>(answers);
            Collections.shuffle(answersList);
            for(Answer answer : answersList)
            {
                unchosenAnswers.add(answer.getAnswer());
            }

            ((DraggableRelativeLayout)mainLayout).setDragEnabledState(true);
        }
        // The grid is built again when its slots don't match this question's answers, as in
        // initUI, where no answers are loaded yet.
        if(holders.size() != answers.size())
        {
            ((DraggableRelativeLayout)mainLayout).clearDropZones();
            // After the drop zones are cleared, views, holders and rows are dropped together, so
            // holders cannot keep slots from the old grid.
            tableLayout.removeAllViews();
            holders.clear();
            tableRows.clear();
            prepareTableLayout();
            // Sizing needs a measured width, so it is skipped while the width is still zero.
            if(tableLayout.getWidth() > 0)
            {
                adjustTableSize();
            }
        }
        // Pool order follows unchosenAnswers, so a restored screen keeps the earlier shuffled
        // order.
        for(String answer : unchosenAnswers)
        {
            addButtonWithAnswer(answer, textsLayout);
        }

        // some answers may have been chosen
        for(Answer answer : answers)
        {
            // An answer that is neither in chosenAnswers nor in the pool set still gets a button
            // in the pool.
            if(!chosenAnswers.containsValue(answer.getAnswer())
                && !unchosenAnswers.contains(answer.getAnswer()))
            {
                addButtonWithAnswer(answer.getAnswer(), textsLayout);
            }
        }

        ((DraggableRelativeLayout)mainLayout).setDefaultMultiDropZone(textsLayout);
        // Reset before updateTableContent, which shows the result again for a restored accepted
        // state.
        updateNextButton(NextButtonState.DISABLED);
        resultText.setText("");
        resultText.setVisibility(View.GONE);
        // updateTableContent ends by calling updateAnswersUI, which marks the result again when
        // the answers were already accepted.
        updateTableContent();
    }

    @Override
    protected void updateAnswersUI()
    {
        // There is nothing to mark until the next button has accepted the answers, so calls from
        // updateTableContent on a fresh question stop here.
        if(!answersAccepted)
        {
            return;
        }

        // enable clicking on items (enable speakers)
        enableSpeakers();

        // Recounted from scratch each time, since this also runs again after a restore.
        wrongAnswers = 0;

        ((DraggableRelativeLayout)mainLayout).setDragEnabledState(false);

        // stage 1: mark correct and wrong answers
        for(int i = 0; i < holders.size(); i++)
        {
            final RelativeLayout textLayout = holders.get(i).getTextLayout();
            // An empty slot counts as wrong, and so does a slot holding several views.
            if(textLayout.getChildCount() != 1)
            {
                wrongAnswers++;
            }
            else
            {
                Button button = (Button) textLayout.getChildAt(0);
                // Slot i is right when its single button's text equals the text of answers.get(i);
                // e.g. if slot 0 expects "cat" and holds "dog", that slot is marked wrong.
                if(button.getText().toString().equals(answers.get(i).getAnswer()))
                {
                    button.setBackgroundResource(R.drawable.pmd_answer_correct);
                    button.setTextColor(Color.BLACK);
                }
                else
                {
                    wrongAnswers++;
                    button.setBackgroundResource(R.drawable.pmd_answer_wrong);
                    button.setTextColor(Color.WHITE);
                    textLayout.invalidate();
                }
            }
        }

        updateResultText(wrongAnswers == 0);

        // stage 2: remove all padded text buttons
        textsLayout.removeAllViews();

        updateNextButton(NextButtonState.AFTER_ANSWERS_ACCEPTED);
        resultText.setVisibility(View.VISIBLE);
    }

    private void adjustTableSize()
    {
        // The space inside the padding is split into equal slots, with a spacing gap on both outer
        // edges and between neighbours; e.g. width 1000, a 10 px gap and 2 columns give (1000 - 3
        // * 10) / 2 = 485.
        int tableWidth = tableLayout.getWidth() - tableLayout.getPaddingLeft()
            - tableLayout.getPaddingRight();
        int tableHeight = tableLayout.getHeight() - tableLayout.getPaddingTop()
            - tableLayout.getPaddingBottom();

        int columns = getTableColumnsNumber();
        int rows = getTableRowsNumber();

        int width = (tableWidth - dpToPx(GRID_HORIZONTAL_SPACING_DP) * (columns + 1))
            / columns;
        int height = (tableHeight - dpToPx(GRID_VERTICAL_SPACING_DP) * (rows + 1))
            / rows;

        for(ViewHolder holder : holders)
        {
            RelativeLayout itemLayout = holder.getItemLayout();
            ViewGroup.LayoutParams layout = itemLayout.getLayoutParams();
            layout.width = width;
            layout.height = height;
            // Only the slot's layout params change; setLayoutParams applies the new size on the
            // next layout.
            itemLayout.setLayoutParams(layout);
        }
    }

    private void updateTextLayoutSize()
    {
        for(ViewHolder holder : holders)
        {
            // Each slot's text area gets exactly one button's size, so buttonHeight and
            // buttonWidth must be set before this runs.
            ViewGroup.LayoutParams layout = holder.getTextLayout().getLayoutParams();
            layout.height = buttonHeight;
            layout.width = buttonWidth;
            holder.getTextLayout().setLayoutParams(layout);
        }
    }

    private void updateTableContent()
    {
        // Each slot is restored in turn: its earlier button is removed, the chosen text, if any,
        // gets a new button, and the slot's picture is loaded.
        for(int i = 0; i < holders.size(); i++)
        {
            ViewHolder holder = holders.get(i);
            Answer a = answers.get(i);

            holder.getTextLayout().removeAllViews();

            String chosenAnswer = chosenAnswers.get(a);
            if(chosenAnswer != null)
            {
                addButtonWithAnswer(chosenAnswer, holder.getTextLayout());
            }

            // Pictures are read from the app assets under img/ first. If that fails, the same path
            // is tried through getResourceFIS, and a missing picture is only logged, leaving the
            // image view as it was.
            String fileName = "img/" + a.getPicturePath();
            try(InputStream is = getAssets().open(fileName))
            {
                holder.getPicture().setImageDrawable(Drawable.createFromStream(
                    is, null));
            }
            catch(IOException ex)
            {
                try
                {
                    FileInputStream fis = getResourceFIS(fileName);
                    if(fis != null)
                    {
                        holder.getPicture().setImageDrawable(Drawable.createFromStream(
                            fis, null));
                        fis.close();
                    }
                    else
                    {
                        Log.d("PMD", "No such picture found: " + fileName);
                    }
                }
                catch(Exception ex2)
                {
                    Log.d("PMDActivity", ex2.getMessage());
                }
            }
        }
        // Ends with updateAnswersUI so a restored accepted state is marked again after the buttons
        // are back in their slots.
        updateAnswersUI();
    }

    private void prepareTableLayout()
    {
        // Rows of getTableColumnsNumber slots are built until there is one slot per answer, so a
        // short last row holds fewer slots. Each text area becomes a drop zone, and the whole slot
        // is registered as a proxy for it.
        int columns = getTableColumnsNumber();
        int rows = getTableRowsNumber();

        LayoutInflater inflater = LayoutInflater.from(context);

        // Holders are added row by row, left to right, so holder i is the slot for answers.get(i).
        // Scoring, speakers and restore all rely on this order. There is one slot for each answer.
        for(int row = 0; row < rows; row++)
        {
            TableRow tr = new TableRow(context);
            for(int column = 0; column < columns && holders.size() < answers.size(); column++)
            {
                RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(
                    R.layout.item_pmd, null);
                ImageView pictureView = itemLayout.findViewById(
                    R.id.pmd_itemImage);
                ImageView speakerView = itemLayout.findViewById(
                    R.id.pmd_itemSpeakerImage);
                RelativeLayout textLayout = itemLayout.findViewById(
                    R.id.pmd_itemTextLayout);

                ViewHolder holder = new ViewHolder(itemLayout, pictureView,
                    speakerView, textLayout);
                holders.add(holder);

                tr.addView(itemLayout);

                // horizontal space
                if(column != columns - 1)
                {
                    // A spacer as wide as the grid spacing and 1 px high follows each slot except
                    // in the last column.
                    tr.addView(new View(context), dpToPx(GRID_HORIZONTAL_SPACING_DP), 1);
                }

                ((DraggableRelativeLayout)mainLayout).addDropZone(textLayout);
                ((DraggableRelativeLayout)mainLayout).setDropZoneProxy(
                    itemLayout, textLayout);
            }

            // Rows are also kept in tableRows, which showQuestion clears together with the grid.
            tableRows.add(tr);

            tableLayout.addView(tr);
            // The row's params exist only after addView, so they are changed afterwards to wrap
            // content and centre the row.
            TableLayout.LayoutParams layout = (TableLayout.LayoutParams) tr.getLayoutParams();
            layout.width = TableLayout.LayoutParams.WRAP_CONTENT;
            layout.height = TableLayout.LayoutParams.WRAP_CONTENT;
            layout.gravity = Gravity.CENTER;
            tr.setLayoutParams(layout);

            // vertical space
            if(row != rows - 1)
            {
                View space = new View(context);
                // A 1 px wide spacer as tall as the vertical spacing goes between rows, not after
                // the last one.
                tableLayout.addView(space, 1, dpToPx(GRID_VERTICAL_SPACING_DP));
            }
        }
    }

    @Override
    protected void onNextQuestionAvailable()
    {
        // Undoes enableSpeakers and showSpeakersOnImages on the old slots before the next
        // question.
        for(ViewHolder holder : holders)
        {
            holder.getItemLayout().setOnTouchListener(null);
            holder.getSpeaker().clearAnimation();
            holder.getSpeaker().setVisibility(View.INVISIBLE);
        }

        // clear dragged buttons too
        ((DraggableRelativeLayout)mainLayout).clearContent();

        // Resets per-question state so the next question starts unaccepted, with no placements and
        // an empty pool set for showQuestion to refill.
        answersAccepted = false;
        wrongAnswers = 0;

        chosenAnswers.clear();
        unchosenAnswers.clear();
        // Dropped buttons are forgotten so sizing passes and fitText no longer touch them, and
        // minTextSize restarts so new texts may use larger type.
        buttons.clear();
        minTextSize = DEFAULT_MIN_TEXT_SIZE;
    }

    private void enableSpeakers()
    {
        for(int i = 0; i < holders.size(); i++)
        {
            // Only slots whose answer has a non-empty sound path become playable; a touch stops
            // any playing sound and starts this one.
            final String wavePath = answers.get(i).getWavePath();
            if(wavePath != null && wavePath.length() != 0)
            {
                holders.get(i).getItemLayout().setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent e)
                    {
                        stopAllSounds();
                        playSound(wavePath, true);
                        // Returning false leaves the touch unconsumed, so other handling of the
                        // event still runs.
                        return false;
                    }
                });
            }
        }
    }

    private void showSpeakersOnImages()
    {
        for(int i = 0; i < holders.size(); i++)
        {
            // Same test as enableSpeakers, so a speaker icon shows exactly on the slots that play
            // a sound.
            String wavePath = answers.get(i).getWavePath();
            if(wavePath != null && wavePath.length() != 0)
            {
                ImageView speaker = holders.get(i).getSpeaker();
                Animation anim = getSpeakerStartAnimation(speaker);

                speaker.setVisibility(View.VISIBLE);
                speaker.startAnimation(anim);
            }
        }
    }

    /**
     * The answer counts as complete once the pool holds no answer button, so an empty pool gives
     * true.
     */
    private boolean isAnswerComplete()
    {
        for(int i = 0; i < textsLayout.getChildCount(); i++)
        {
            View view = textsLayout.getChildAt(i);
            if(view instanceof WrappingTextButton)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void prepareNextButton()
    {
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks are turned off while this click is handled and turned back on at the end.
                nextButton.setClickable(false);

                // After acceptance a press moves on; before that, a press does nothing until every
                // button is placed.
                if(answersAccepted)
                {
                    goToNextQuestion();
                }
                else if(isAnswerComplete())
                {
                    // Set before updateAnswersUI, which returns at once unless this is true;
                    // wrongAnswers is read only after that call has recounted it.
                    answersAccepted = true;
                    showSpeakersOnImages();
                    updateAnswersUI();
                    boolean allCorrect = (wrongAnswers == 0);
                    afterAnswerSelected(allCorrect);
                    updateResultText(allCorrect);
                }
                nextButton.setClickable(true);
            }
        });
    }

    @Override
    protected void restoreSelectedDrill(Object customData)
    {
        // The retained object is a SavePMD wrapping the base class Save, so only the inner Save is
        // handed on; null passes through as null.
        SavePMD saveData = (SavePMD) customData;
        if(saveData != null)
        {
            super.restoreSelectedDrill(saveData.save);
        }
        else
        {
            super.restoreSelectedDrill(null);
        }
    }

    @Override
    protected void handleRetainedData(Object customData)
    {
        // Takes over the maps and flags saved by onRetainNonConfigurationInstance, which
        // showQuestion and updateTableContent read to rebuild the pool and the slots.
        SavePMD saveData = (SavePMD) customData;
        if(saveData != null)
        {
            chosenAnswers = saveData.chosenAnswers;
            unchosenAnswers = saveData.unchosenAnswers;
            answersAccepted = saveData.answersAccepted;
            wrongAnswers = saveData.wrongAnswers;

            super.handleRetainedData(saveData.save);
        }
        else
        {
            // Without retained data the screen starts unaccepted, with no wrong answers.
            answersAccepted = false;
            wrongAnswers = 0;

            super.handleRetainedData(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            // Fullscreen is set half a second after the window regains focus, each time it does.
            getWindow().getDecorView().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }, 500);
        }
    }

    @Override
    protected void prepareAnswersList()
    {
        // answers are loaded later for PMD
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // After a restore the pool may already be empty, so the next button is set to match the
        // accepted state.
        if(isAnswerComplete())
        {
            if(answersAccepted) updateNextButton(NextButtonState.AFTER_ANSWERS_ACCEPTED);
            else updateNextButton(NextButtonState.BEFORE_ANSWERS_ACCEPTED);
        }

        ((DraggableRelativeLayout)mainLayout).setOnChangeListener(
            new DraggableRelativeLayout.onChangeListener()
            {
                @Override
                public void onGrabCompleted(View view, ViewGroup oldParent)
                {
                    // Picking up a button makes the answer incomplete, so next stays disabled
                    // until a drop.
                    updateNextButton(NextButtonState.DISABLED);
                }
                @Override
                public void onDropCompleted(View view, ViewGroup newParent)
                {
                    // A drop enables next only once the pool holds no answer button.
                    if(isAnswerComplete())
                    {
                        updateNextButton(NextButtonState.BEFORE_ANSWERS_ACCEPTED);
                    }
                }
            }
        );
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Placements are rebuilt from the screen: a slot counts only when it holds exactly one
        // button, and a text already taken by an earlier slot is not recorded again.
        chosenAnswers.clear();
        for(int i = 0; i < holders.size(); i++)
        {
            ViewHolder holder = holders.get(i);
            if(holder == null)
            {
                continue;
            }

            if(holder.getTextLayout().getChildCount() != 1)
            {
                continue;
            }

            Button button = (Button) holder.getTextLayout().getChildAt(0);
            String answer = button.getText().toString();
            if(!chosenAnswers.containsValue(answer))
            {
                chosenAnswers.put(answers.get(i), answer);
            }
        }

        unchosenAnswers.clear();
        // The remaining pool buttons become unchosenAnswers in on-screen order, skipping any text
        // already placed.
        for(int i = 0; i < textsLayout.getChildCount(); i++)
        {
            View textLayoutItem = textsLayout.getChildAt(i);
            if(textLayoutItem instanceof Button)
            {
                String answer = ((Button) textLayoutItem).getText().toString();
                if(!chosenAnswers.containsValue(answer))
                {
                    unchosenAnswers.add(answer);
                }
            }
        }

        // one more needs to be put in the unchosenAnswers,
        // if it hasn't been dropped
        View dragged = ((DraggableRelativeLayout)mainLayout).getDraggedView();
        if(dragged != null)
        {
            // A button still held in a drag is in neither the slots nor the pool, so it is added
            // to the pool to be restored there.
            unchosenAnswers.add(((Button) dragged).getText().toString());
        }

        // The base class result is wrapped with this activity's state; restoreSelectedDrill and
        // handleRetainedData unwrap it.
        Save saveData = (Save) super.onRetainNonConfigurationInstance();
        SavePMD totalSave = new SavePMD();
        totalSave.save = saveData;
        totalSave.chosenAnswers = chosenAnswers;
        totalSave.unchosenAnswers = unchosenAnswers;
        totalSave.answersAccepted = answersAccepted;
        totalSave.wrongAnswers = wrongAnswers;

        return totalSave;
    }

    /**
     * Views of one grid slot: the whole slot, which takes touches and drops, the picture, the
     * speaker icon, and the area that holds a dropped button.
     */
    private class ViewHolder
    {
        private RelativeLayout itemLayout;
        private ImageView picture;
        private ImageView speaker;
        private RelativeLayout textLayout;

        public ViewHolder(RelativeLayout itemLayout, ImageView picture,
            ImageView speaker, RelativeLayout textLayout)
        {
            this.itemLayout = itemLayout;
            this.picture = picture;
            this.speaker = speaker;
            this.textLayout = textLayout;
        }

        public RelativeLayout getItemLayout()
        {
            return itemLayout;
        }
        public ImageView getPicture()
        {
            return picture;
        }
        public ImageView getSpeaker()
        {
            return speaker;
        }
        public RelativeLayout getTextLayout()
        {
            return textLayout;
        }
    }

    /**
     * Retained bundle that wraps the base class Save with this activity's placements, pool order
     * and scoring state.
     */
    private static class SavePMD
    {
        private Save save;
        private HashMap<Answer, String> chosenAnswers;
        private LinkedHashSet<String> unchosenAnswers;
        private boolean answersAccepted;
        private int wrongAnswers;
    }

    /**
     * Button that shrinks its text until it fits on one line. All instances share the outer
     * minTextSize, so every answer shows at the same size.
     */
    public class WrappingTextButton extends Button
    {
        public WrappingTextButton(Context context)
        {
            super(context);
        }

        public WrappingTextButton(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        public WrappingTextButton(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            // Fitting is skipped until the pool has been measured.
            if(buttonHeight > 0 && buttonWidth > 0)
            {
                // Shrinking keeps the shared size and refits from the current minimum.
                if(w > oldw || h > oldh)
                {
                    // the button grew, so larger text may fit again
                    minTextSize = DEFAULT_MIN_TEXT_SIZE;
                }

                fitText();
            }
            super.onSizeChanged(w, h, oldw, oldh);
        }

        public void fitText()
        {
            String text = getText().toString();
            if(text.length() == 0)
            {
                return;
            }

            // The text must fit within 85% of the inner height and 95% of the inner width.
            float availableHeight = ((float)getHeight()
                - getPaddingTop() - getPaddingBottom()) * 0.85f;
            int availableWidth = (int)(((float)getWidth() - getPaddingLeft()
                - getPaddingRight()) * 0.95f);
            // The loop decrements before its first try, so the first size tested is minTextSize
            // itself. It steps down 1 sp at a time, measuring in pixels, until the text lays out
            // on one line no taller than availableHeight.
            float fontSize = minTextSize + 1;
            // A button not yet laid out has no room, so it is left unchanged.
            if(availableHeight <= 0 || availableWidth <= 0)
            {
                return;
            }

            TextPaint textPaint = new TextPaint();
            StaticLayout layout;
            do
            {
                fontSize--;
                textPaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, fontSize,
                    getResources().getDisplayMetrics()));
                // StaticLayout wraps at availableWidth, so more than one line means the text is
                // too wide at this size.
                layout = new StaticLayout(text, textPaint, availableWidth,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
            }
            while(layout.getHeight() > availableHeight || layout.getLineCount() > 1);

            // setTextSize without a unit takes sp, matching the size the loop measured.
            setTextSize(fontSize);

            // A smaller fit lowers the shared minimum and refits every button from it; e.g. with
            // minTextSize 100, a text that first fits at 40 sets it to 40, and each other button
            // then searches from 40 downwards, lowering it again if needed.
            if(fontSize < minTextSize)
            {
                // all buttons will shrink
                minTextSize = fontSize;
                for(WrappingTextButton button : buttons)
                {
                    button.fitText();
                }
            }
        }
    }
}
