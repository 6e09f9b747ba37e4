/*
 * Shows three terms items plus an agree-all control, each item drawn as an unchecked image and a
 * checked image that are swapped by visibility. Checking the last unchecked item fires the
 * agree-all path, which marks every item checked, finishes this screen and opens the certification
 * screen.
 */
package co.torveza.nineloop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class TermsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * ivCheckN are the tappable unchecked images and ivCheckedN their checked counterparts;
     * cbAlled gets no click listener.
     */
    ImageView cbAll, cbAlled, ivCheck1, ivCheck2, ivCheck3, ivChecked1, ivChecked2, ivChecked3;
    /**
     * State of the three items; the agree-all path does not set them.
     */
    boolean isChecked1 = false, isChecked2 = false, isChecked3 = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        cbAll = (ImageView) findViewById(R.id.term_all_check);
        ivCheck1 =(ImageView) findViewById(R.id.ivCheck1);
        ivCheck2 =(ImageView) findViewById(R.id.ivCheck2);
        ivCheck3 =(ImageView) findViewById(R.id.ivCheck3);
        cbAlled = (ImageView)findViewById(R.id.term_all_checked);
        ivChecked1 = (ImageView) findViewById(R.id.ivChecked1);
        ivChecked2 = (ImageView) findViewById(R.id.ivChecked2);
        ivChecked3 = (ImageView) findViewById(R.id.ivChecked3);
        cbAll.setOnClickListener(this);
        ivCheck1.setOnClickListener(this);
        ivCheck2.setOnClickListener(this);
        ivCheck3.setOnClickListener(this);
        ivChecked1.setOnClickListener(this);
        ivChecked2.setOnClickListener(this);
        ivChecked3.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ivCheck1:
                isChecked1 = true;
                // Checking this item while the other two are checked fires agree-all, so checking
                // 2, then 3, then 1 ends on the certification screen.
                if (isChecked2 && isChecked3)
                    cbAll.callOnClick();
                // These swaps still run after a triggered agree-all, on an activity that is
                // already finishing.
                ivCheck1.setVisibility(View.GONE);
                ivChecked1.setVisibility(View.VISIBLE);
                break;
            case R.id.ivCheck2:
                isChecked2 = true;
                if (isChecked1 && isChecked3)
                    cbAll.callOnClick();
                ivCheck2.setVisibility(View.GONE);
                ivChecked2.setVisibility(View.VISIBLE);
                break;
            case R.id.ivCheck3:
                isChecked3 = true;
                if (isChecked1 && isChecked2)
                    cbAll.callOnClick();
                ivCheck3.setVisibility(View.GONE);
                ivChecked3.setVisibility(View.VISIBLE);
                break;
            // Tapping a checked image clears the item's flag and swaps the images back.
            case R.id.ivChecked1:
                isChecked1 = false;
                ivCheck1.setVisibility(View.VISIBLE);
                ivChecked1.setVisibility(View.GONE);
                break;
            case R.id.ivChecked2:
                isChecked2 = false;
                ivCheck2.setVisibility(View.VISIBLE);
                ivChecked2.setVisibility(View.GONE);
                break;
            case R.id.ivChecked3:
                isChecked3 = false;
                ivCheck3.setVisibility(View.VISIBLE);
                ivChecked3.setVisibility(View.GONE);
                break;
            // Shows every item as checked, then finishes this screen before opening certification.
            case R.id.term_all_check:
                cbAll.setVisibility(View.GONE);
                cbAlled.setVisibility(View.VISIBLE);
                ivCheck1.setVisibility(View.GONE);
                ivChecked1.setVisibility(View.VISIBLE);
                ivCheck2.setVisibility(View.GONE);
                ivChecked2.setVisibility(View.VISIBLE);
                ivCheck3.setVisibility(View.GONE);
                ivChecked3.setVisibility(View.VISIBLE);
                Intent in = new Intent(this, CertificationActivity.class);
                finish();
                startActivity(in);
                break;

        }

    }
}
