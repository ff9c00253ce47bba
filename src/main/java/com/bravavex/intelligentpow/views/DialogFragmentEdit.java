/*
 * Shows a one-line text entry dialog along the bottom of the screen and hands the trimmed text to
 * the subclass's confirm() when the confirm button is pressed. The arguments bundle must carry
 * "title" and a non-null "txt" for the starting text. When the starting text is empty the field
 * takes phone input and a contact button appears. That button opens the system contact picker, and
 * onActivityResult fills the field with a mobile number found for the picked contact.
 */
package com.bravavex.intelligentpow.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;

import java.util.regex.Pattern;

public abstract class DialogFragmentEdit extends DialogFragment {

    private TextView title;
    private EditText txt;
    private Button sure;
    private Button undo;
    private Button contact;
    private Window window;
    private WindowManager.LayoutParams wlp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created, which happens after onCreate, to drop the
        // dialog's title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_edit, container);
        title = (TextView) view.findViewById(R.id.title);
        txt = (EditText) view.findViewById(R.id.txt);
        sure = (Button) view.findViewById(R.id.sure);
        undo = (Button) view.findViewById(R.id.undo);
        contact=(Button)view.findViewById(R.id.btn_contact);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open after confirm(); dismissing it is left to the subclass.
                confirm(txt.getText().toString().trim());

            }
        });
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        title.setText(getArguments().getString("title"));
        txt.setText(getArguments().getString("txt"));
        // Selecting the prefilled text lets the first keystroke replace it.
        txt.selectAll();
        // An empty starting text means a new entry, so the field switches to phone input and the
        // contact picker is offered; with existing text the contact button is hidden.
        if(getArguments().getString("txt").isEmpty()){
            txt.setInputType(InputType.TYPE_CLASS_PHONE);
            contact.setVisibility(View.VISIBLE);
        }else{
            contact.setVisibility(View.GONE);
        }

        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 is passed, but onActivityResult treats any RESULT_OK result as a
                // picked contact.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        window = getDialog().getWindow();
        wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        window.setWindowAnimations(R.style.popWindow_animation);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Combined with the bottom placement, this keeps the keyboard open whenever the dialog is
        // showing.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    /**
     * Receives the field's text with surrounding whitespace trimmed; it may be empty.
     */
    public abstract void confirm(String content);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            Uri contactData = data.getData();
            // managedQuery ties the cursor's lifetime to the activity, which is why only the phone
            // cursor is closed here.
            @SuppressWarnings("deprecation")
            Cursor cursor = getActivity().managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();
            // The picked contact's display name and _ID are read from the first row; the ID then
            // selects that contact's phone rows.
            String username = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contactId},
                    null);

            boolean flag=true;
            // Takes the first phone number whose digits, counted 11 from the end, start with a 1.
            // For example, "+86 123 4567 8901" becomes "8612345678901" (13 digits); the digit at
            // index 2 is 1, so the field is set to "12345678901 (name)".
            while (phone.moveToNext()) {
                String usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String regEx = "[^0-9]";
                Pattern p = Pattern.compile(regEx);
                String numstr = p.matcher(usernumber).replaceAll("").trim();
                // Only digits remain after the replace, so parsing that single character cannot
                // fail.
                if(numstr.length()>=11&&Integer.parseInt(String.valueOf(numstr.charAt(numstr.length()-11)))==1){
                    String num=numstr.substring(numstr.length()-11,numstr.length());
                    txt.setText(num + " (" + username + ")");
                    flag=false;
                    break;
                }
            }
            phone.close();
            // flag is still true only when no phone row matched, and a short message naming the
            // contact is shown instead.
            if(flag){
                Toast.makeText(getActivity(),username+"没有有效的手机号",Toast.LENGTH_SHORT).show();
            }

        }

    }
}
