/*
 * On each start, stores the activity in MainApplication.recentActivity, so subclasses record the
 * most recently started screen.
 */
package dev.dev7.example;

import androidx.appcompat.app.AppCompatActivity;

public class ParentActivity extends AppCompatActivity {

   public void serRecentActivity(){
        MainApplication.recentActivity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        serRecentActivity();
    }

}
