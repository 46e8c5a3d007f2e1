/*
 * Fills the main About page: four text views get their strings from resources, and all of them
 * join one TextFitTextViewAggr whose maximum is read from about_main_text_max.
 */
package com.torlelio.labs.et;

import android.text.Html;
import android.view.View;

public class AboutMain implements AboutActivity.IAboutShowable {
    @Override
    public int getTitleResourceID(){
        return R.string.about_main_title;
    }

    @Override
    public int getLayoutID(){
        return R.layout.about_main;
    }

    @Override
    public void prepareToShow(View layout, AboutActivity parentActivity){
        TextFitTextView mainInfo = layout.findViewById(R.id.about_main_info);
        TextFitTextView modesInfo = layout.findViewById(R.id.about_modes_info);
        TextFitTextView modesLearn = layout.findViewById(R.id.about_modes_learn);
        TextFitTextView modesTest = layout.findViewById(R.id.about_modes_test);

        float maxSize = MainActivity.getDimensionInSp(R.dimen.about_main_text_max, parentActivity);
        TextFitTextViewAggr aggr = new TextFitTextViewAggr(maxSize);

        // Each view is added to the aggregator before its text is set.
        aggr.addView(mainInfo);
        mainInfo.setText(parentActivity.getString(R.string.about_main_info));

        aggr.addView(modesInfo);
        modesInfo.setText(parentActivity.getString(R.string.about_modes_info));

        aggr.addView(modesLearn);
        // The learn and test strings go through Html.fromHtml so any markup in them shows as
        // styling; the first two are set as plain strings.
        String aboutStr = parentActivity.getString(R.string.about_modes_learn);
        modesLearn.setText(Html.fromHtml(aboutStr));

        aggr.addView(modesTest);
        aboutStr = parentActivity.getString(R.string.about_modes_test);
        modesTest.setText(Html.fromHtml(aboutStr));
    }
}
