package com.torlelio.labs.et;

import android.text.Html;
import android.text.util.Linkify;
import android.view.View;

public class AboutSettings implements AboutActivity.IAboutShowable {
    @Override
    public int getTitleResourceID(){
        return R.string.about_settings_title;
    }

    @Override
    public int getLayoutID(){
        return R.layout.about_settings;
    }

    @Override
    public void prepareToShow(View layout, AboutActivity parentActivity){
        TextFitTextView info = layout.findViewById(R.id.about_settings_info);
        TextFitTextView attention = layout.findViewById(R.id.about_settings_attention);
        TextFitTextView contact = layout.findViewById(R.id.about_main_contact);
        TextFitTextView copyright = layout.findViewById(R.id.about_main_copyright);

        float maxSize = MainActivity.getDimensionInSp(R.dimen.about_settings_text_max, parentActivity);
        TextFitTextViewAggr aggr = new TextFitTextViewAggr(maxSize);

        //Описание
        aggr.addView(info);
        info.setText(parentActivity.getString(R.string.about_settings_info));

        //Описание предупреждения
        aggr.addView(attention);
        // The warning string is parsed with Html.fromHtml so any HTML markup in it shows as
        // styling.
        attention.setText(Html.fromHtml(parentActivity.getString(R.string.about_settings_attention)));

        //Контактная информация
        aggr.addView(contact);
        contact.setText(parentActivity.getString(R.string.about_main_contact));
        // Linkify runs after setText because it scans the text already set, turning email
        // addresses and phone numbers into links.
        Linkify.addLinks(contact, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        //Права
        aggr.addView(copyright);
        copyright.setText(parentActivity.getString(R.string.about_main_copyright));
    }
}
