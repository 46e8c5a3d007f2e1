/*
 * Builds the types page of the About pager. prepareToShow fills the intro text, then asks getItems
 * for one Item per type from DrillsActivity.getTypes, skipping the STM key. It adds a table row
 * for each item with an icon from assets, a hidden description and the localized about text.
 * Descriptions and about texts go to two separate TextFitTextViewAggr instances that share one
 * maximum size.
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

//Информация о типах
public class AboutTypes implements AboutActivity.IAboutShowable {
    @Override
    public int getTitleResourceID(){
        return R.string.about_types_title;
    }

    @Override
    public int getLayoutID(){
        return R.layout.about_types;
    }

    @Override
    public void prepareToShow(View layout, AboutActivity parentActivity){
        TextFitTextView info = layout.findViewById(R.id.about_types_info);
        TableLayout tableLayout = layout.findViewById(R.id.about_types_table);
        info.setMaxSize(MainActivity.getDimensionInSp(R.dimen.about_types_text_max, parentActivity));
        info.setText(parentActivity.getString(R.string.about_types_info));

        //агрегаторы для создания текстов под размер
        float aboutsMaxSize = MainActivity.getDimensionInSp(R.dimen.about_types_abouts_max, parentActivity);
        // Separate aggregators keep the description views and the about views in different groups,
        // though both use the same maximum.
        TextFitTextViewAggr descriptionAggr = new TextFitTextViewAggr(aboutsMaxSize);
        TextFitTextViewAggr aboutAggr = new TextFitTextViewAggr(aboutsMaxSize);
        //Элементы для добавления
        List<Item> items = getItems(parentActivity);

        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        //добавляем таблицу с типами В.Н.
        for(int i = 0; i < items.size(); i++){
            // Rows are added with height 0 and weight 1, so the table height is split evenly among
            // them.
            Item item = items.get(i);

            //Добавление строки таблицы
            View row = inflater.inflate(R.layout.item_about_types, null);
            ImageView img = row.findViewById(R.id.about_types_image);
            TextFitTextView description = row.findViewById(R.id.about_types_description);
            // The description is hidden but still gets its text and joins descriptionAggr.
            description.setVisibility(View.GONE);
            TextFitTextView about = row.findViewById(R.id.about_types_about);

            descriptionAggr.addView(description);
            aboutAggr.addView(about);

            //задаём картинку
            try(InputStream is = parentActivity.getAssets().open(item.imagePath)){
                // If the asset cannot be opened, the IOException is dropped and the row is added
                // with no image; the stream closes on exit either way.
                img.setImageDrawable(Drawable.createFromStream(is, null));
            }
            catch(IOException e){
            }

            //задаём описание и текст помощи
            description.setText(item.description);
            about.setText(item.about);

            //добавляем строку в таблицу
            tableLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }

    }

    ///Получить элементы для инициализации таблицы
    private List<Item> getItems(AboutActivity parentActivity){
        List<Item> res = new ArrayList<Item>();
        //Для каждого типа В.Н.
        for(String key : DrillsActivity.getTypes(parentActivity).keySet()){
            // The STM entry gets no row.
            if(key.equals("STM")) continue;
            Type type = DrillsActivity.getTypes(parentActivity).get(key);
            // A key X, for example, gives icons/types/X3.png.
            String imgPath = "icons/types/" + key + "3.png";
            // Unlike the about text, getDescription takes no language suffix.
            String description = type.getDescription();
            String about = type.getLocalizedAbout(parentActivity.getLanguageSuffix());

            //добавляем в результат
            res.add(new Item(imgPath, description, about));
        }
        return res;
    }

    private class Item{
        String imagePath;
        String description;
        String about;
        public Item(String aImagePath, String aDescription, String aAbout){
            imagePath = aImagePath;
            description = aDescription;
            about = aAbout;
        }
    }
}
