/*
 * Builds the difficulties page of the About pager. prepareToShow fills the intro text, then asks
 * getItems for one Item per entry in DrillsActivity.getDifficulties and turns each into a table
 * row with an icon from assets and a localized description. Every row's text view joins one shared
 * TextFitTextViewAggr whose maximum comes from a dimension resource, while the intro view gets its
 * own maximum through setMaxSize.
 */
package com.torlelio.labs.et;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AboutDifficulties implements AboutActivity.IAboutShowable {
    @Override
    public int getTitleResourceID(){
        return R.string.about_difficulties_title;
    }

    @Override
    public int getLayoutID(){
        return R.layout.about_difficulties;
    }

    @Override
    public void prepareToShow(View layout, AboutActivity parentActivity){
        TextFitTextView info = layout.findViewById(R.id.about_difficulties_info);
        TableLayout tableLayout = layout.findViewById(R.id.about_difficulties_table);
        // The intro gets its maximum before its text is set, read from a dimension resource
        // through MainActivity.getDimensionInSp.
        info.setMaxSize(MainActivity.getDimensionInSp(R.dimen.about_difficulties_text_max, parentActivity));
        info.setText(parentActivity.getString(R.string.about_difficulties_info));

        //агрегатор создания текста под размер
        float aboutsMaxSize = MainActivity.getDimensionInSp(R.dimen.about_difficulties_abouts_max, parentActivity);
        TextFitTextViewAggr aboutAggr = new TextFitTextViewAggr(aboutsMaxSize);
        //Элементы для добавления
        List<Item> items = getItems(parentActivity);

        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        //добавляем таблицу со сложностями
        for(int i = 0; i < items.size(); i++){
            // Rows are added in the order getItems returns them, each with height 0 and weight 1,
            // so the table height is split evenly among the rows.
            Item item = items.get(i);

            //Добавление строки таблицы
            View row = inflater.inflate(R.layout.item_about_difficulties, null);
            ImageView img = row.findViewById(R.id.about_difficulties_image);
            TextFitTextView about = row.findViewById(R.id.about_difficulties_about);

            // The row's text view joins the shared aggregator before its text is set.
            aboutAggr.addView(about);

            //задаём картинку
            try(InputStream is = parentActivity.getAssets().open(item.imagePath)){
                // The stream closes when the block ends; if the asset cannot be opened, the
                // IOException is dropped and the row is still added without an image.
                img.setImageDrawable(Drawable.createFromStream(is, null));
            }
            catch(IOException e){
            }

            //задаём текст помощи
            about.setText(item.about);

            //добавляем строку в таблицу
            tableLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }

    }

    ///Получить элементы для инициализации таблицы
    private List<Item> getItems(AboutActivity parentActivity){
        List<Item> res = new ArrayList<Item>();
        //Для каждой сложности
        for(Integer key : DrillsActivity.getDifficulties(parentActivity).keySet()){
            Difficulty diff = DrillsActivity.getDifficulties(parentActivity).get(key);
            // Key 2, for example, gives icons/difficulties/Difficulty2.png; the row order follows
            // the key-set order of the returned map.
            String imgPath = "icons/difficulties/Difficulty" + key + ".png";
            String about = diff.getLocalizedAbout(parentActivity.getLanguageSuffix());

            //добавляем в результат
            res.add(new Item(imgPath, about));
        }
        return res;
    }

    private class Item{
        String imagePath;
        String about;
        public Item(String aImagePath, String aAbout){
            imagePath = aImagePath;
            about = aAbout;
        }
    }
}
