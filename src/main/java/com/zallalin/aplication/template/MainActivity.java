package com.zallalin.aplication.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zallalin.aplication.template.Adapters.GifAdapter;
import com.zallalin.aplication.template.Helpers.Constants;
import com.zallalin.aplication.template.Parser.SettingsParser;

/**
 * Start screen: the grid of animated faces; a tap opens the editor with that face.
 */
public class MainActivity extends AppCompatActivity {

    /** Faces rage_0 .. rage_(FACES - 1) among the drawables. */
    public static final int FACES = 4;

    /** Clicks counted toward the rate prompt, which opens when counter reaches countTop. */
    public static int counter = 0;
    public static int countTop = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Settings are read once per process; the parser appends the fonts to Constants.
        if (Constants.getInstance().getFonts().isEmpty()) {
            try {
                new SettingsParser(this).loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        RecyclerView faces = findViewById(R.id.recyclerMain);
        faces.setLayoutManager(new GridLayoutManager(this, 2));
        faces.setAdapter(new GifAdapter(this, FACES, true, new GifAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                EditorActivity.resIDmain = position;
                startActivity(new Intent(MainActivity.this, EditorActivity.class));
            }
        }));

        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));
            }
        });
    }
}
