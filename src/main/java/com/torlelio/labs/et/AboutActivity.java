package com.torlelio.labs.et;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

///Activity показывающее информацию о приложении
public class AboutActivity extends BaseActivity {
    ///Пейджер для разных частей страницы "О программе"
    private ViewPager viewPager;
    //Заголовок пейджера
    private PagerTitleStrip pagerTitle;
    //Адаптер для пейджера
    private PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        viewPager = findViewById(R.id.about_viewPager);
        pagerTitle = findViewById(R.id.about_pagerTitle);
        // parseColor throws IllegalArgumentException if this hex string is malformed.
        pagerTitle.setTextColor(Color.parseColor("#365f91"));
        // getDimension returns pixels already scaled for density, so the unit must be PX; passing
        // SP here would scale the size a second time.
        pagerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.about_title));
        //создаём адаптер
        adapter = new AboutPagerAdapter();
        //подключаем адаптер к пейджеру
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    ///Интерфейс для фрагментов "О программе"
    public interface IAboutShowable{
        ///ID ресурса с заголовком фрагмента
        int getTitleResourceID();
        ///ID ресурс-макета для фрагмента
        int getLayoutID();
        ///Подготовиться к показу фрагмента.
        /// инициализировать его "содержмым" (TextView, ImageView, ...)
        /// @param layout иерархия вью, которая была создана из xml-файла, указанного в <code>getLayoutID</code>
        void prepareToShow(View layout, AboutActivity activity);
    }

    ///Адаптер для пейджера "О программе"
    private class AboutPagerAdapter extends PagerAdapter {
        ///Части, которые будут показаны на экране
        private IAboutShowable[] parts = {new AboutMain(), new AboutTypes(), new AboutDifficulties(), new AboutSettings()};

        public AboutPagerAdapter(){
        }

        @Override
        public int getCount(){
            return parts.length;
        }

        @Override
        public boolean isViewFromObject(View collection, Object o){
            // instantiateItem returns the inflated view itself as the page key, so identity
            // comparison is enough.
            return collection == o;
        }

        //получение заголовка
        @Override
        public CharSequence getPageTitle(int position){
            // Titles are taken from parts in page order, so position must lie between 0 and
            // getCount() - 1.
            return getString(parts[position].getTitleResourceID());
        }

        //определения, что будет показано на данной позиции
        @Override
        public Object instantiateItem(View collection, int position){
            LayoutInflater inflater = (LayoutInflater)collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            IAboutShowable part = parts[position];
            // Inflated without a parent, so the root layout params from the XML are dropped and
            // the pager applies its own.
            View layout = inflater.inflate(part.getLayoutID(), null);
            // The part fills its content before the view is attached to the pager, so
            // prepareToShow cannot rely on the view being attached.
            part.prepareToShow(layout, AboutActivity.this);
            //Добавляем view в пейджер
            ((ViewPager)collection).addView(layout, 0);

            return layout;
        }

        //удаление объекта с указанной позиции
        @Override
        public void destroyItem(View collection, int position, Object o){
            ((ViewPager)collection).removeView((View)o);
        }

        //Состояние не сохраняется
        @Override
        public Parcelable saveState(){
            // Nothing is restored after recreation; pages are rebuilt from parts.
            return null;
        }
    }
}
