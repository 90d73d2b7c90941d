/*
 * Lets the user edit the business name kept under Bizname in the shared preferences file Pref. The
 * field is filled from the stored value, and Save writes the text and closes the screen.
 * MainActivity reads the same key on resume and shows it as its title.
 */
package kr.co.talbelio.bizone_scanner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class SigupActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences prefs;

    private Button btn_save;
    private EditText et_Bizname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sigup);

        init();
    }
    private void init()
    {
        btn_save = findViewById(R.id.btn_save);
        et_Bizname = findViewById(R.id.et_Bizname);

        btn_save.setOnClickListener(this);

        SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
        String bizname = prefs.getString("Bizname", "");

        if(!bizname.equals("")){
            et_Bizname.setText(bizname);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_save:
                SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // The text is stored as typed, including an empty string, in which case
                // MainActivity keeps its earlier title. commit writes synchronously before finish,
                // so the resumed MainActivity sees the new value.
                edit.putString("Bizname", et_Bizname.getText().toString());

                edit.commit();
                finish();
                break;
        }
    }
}
