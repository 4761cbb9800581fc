package com.zennezo;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app's start (README): SplashActivity launched as Android's launcher would, with a GPS fix,
 * the stand-in server up, each started screen followed to MainCategoryActivity, and what that
 * screen shows printed. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(ZennezoTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppDriver.newInstall();
		MainCategoryActivity main = AppDriver.home();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		System.out.println("Title: " + MainCategoryActivity.titleTextView.getText());
		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
		for (int i = 0; i < drawer.getChildCount(); i++) {
			System.out.println("Drawer: " + AppDriver.text(drawer.getChildAt(i)));
		}
		View home = main.findViewById(R.id.frame_container);
		System.out.println("Home: " + AppDriver.text(home));
	}
}
