package com.example.txtreader;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.example.txtreader.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensTheBookshelf() throws Exception {
        MainActivity activity = startApp().get();
        assertTrue(activity.findViewById(R.id.root) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.navigationview) instanceof NavigationView);
        assertTrue(activity.findViewById(R.id.top_img) instanceof ImageView);
        assertTrue(activity.findViewById(R.id.top_txt) instanceof EditText);
        assertTrue(activity.findViewById(R.id.fab) instanceof FloatingActionButton);
        RecyclerView list = activity.findViewById(R.id.book_list_recyclerview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
