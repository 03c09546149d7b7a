/*
 * A dialog preference that edits two strings, an email field and a password field in its layout,
 * and persists them as one string joined by a tab. The two values live in mText and mTextTwo.
 * onSetInitialValue splits the persisted string into them, onCreateDialogView copies them into the
 * dialog's EditTexts, and onDialogClosed reads the fields back, joins them and persists the result
 * when the change listener accepts it. A show-password checkbox switches the second field between
 * plain and masked input and saves its state in the package-named preferences. Dependents are
 * disabled while either string is empty.
 */
package dalrodor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class MultiEditTextPreference extends DialogPreference 
{
    Context mContext = null;
	private EditText mEditText = null;
    private String mText = null;
	private EditText mETTwo = null;
    private String mTextTwo = null;
    private CheckBox mCBShowPassword = null;
    private boolean mbShowPassword = false;

    public MultiEditTextPreference(Context context, AttributeSet attrs,
            int defStyle) 
    {
        super(context, attrs, defStyle);
        mContext = context;
        setDialogLayoutResource(R.layout.multi_edittext);
    }

    public MultiEditTextPreference(Context context, AttributeSet attrs) 
    {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public MultiEditTextPreference(Context context) 
    {
        this(context, null);
    }

    /**
     * Changes only the in-memory value for index 0 or 1, and other indexes are ignored. Nothing is
     * persisted, and the new value shows only when the dialog is next built.
     */
    public void setText(int nIndex, String text) 
    {
        switch (nIndex)
        {
	    	case 0:
	        {
	    		mText = text;
	    		break;
	        }
	    	case 1:
	        {	
	    		mTextTwo = text;
	    		break;
	        }
	        default:
	        {
	        	break;
	        }
        }
    }

    /**
     * Persists the whole joined string. Dependents are notified only if the disable state changes
     * across the write.
     */
    public void setText(String text) 
    {
		final boolean wasBlocking = shouldDisableDependents();

        persistString(text);

		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
    }

    /**
     * Returns null for any index other than 0 or 1.
     */
    public String getText(int nIndex) 
    {
    	String sRet = null;

        switch (nIndex)
        {
	    	case 0:
	        {	
	    		sRet = mText;
	    		break;
	        }
	    	case 1:
	        {	
	    		sRet = mTextTwo;
	    		break;
	        }
	        default:
	        {
	        	break;
	        }
        }
    	
    	return sRet;
    }

    /**
     * The flag is read only when the dialog view is built, so it must be set before the dialog
     * opens.
     */
    public void setShowPassword(boolean bShow)
    {
    	mbShowPassword = bShow;
    }
    
    @Override
    protected void onBindView(View view) 
    {
        super.onBindView(view);
    }

    /**
     * Adds the EditText widget of this preference to the dialog's view.
     * 
     * @param dialogView
     *            The dialog view.
     */
    protected void onAddEditTextToDialogView(View dialogView,
            EditText editText) 
    {
        // The EditText is added only if the dialog view has a container with this id. Otherwise
        // nothing happens.
        ViewGroup container = (ViewGroup) dialogView
                .findViewById(R.id.LLDalroDor);
        if (container != null) {
            container.addView(editText, ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected View onCreateDialogView() 
    {
    	View vDialogView = super.onCreateDialogView();
    	
    	// The layout must contain all three of these ids, because the results are used without
    	// null checks.
    	mEditText = vDialogView.findViewById(R.id.ETEmail);
        mEditText.setText(mText);
    	mETTwo = vDialogView.findViewById(R.id.ETPassword);
    	if(mbShowPassword)
    	{
            mETTwo.setInputType(InputType.TYPE_CLASS_TEXT);
    	}
    	else
    	{
    		// The password variation masks the typed characters. Plain TYPE_CLASS_TEXT shows them.
    		mETTwo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	}
        mETTwo.setText(mTextTwo);
    	
    	mCBShowPassword = vDialogView.findViewById(R.id.CBShowPassword);
    	
    	mCBShowPassword.setChecked(mbShowPassword);
    	mCBShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
    	{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked)
		    	{
		            mETTwo.setInputType(InputType.TYPE_CLASS_TEXT);
		    	}
		    	else
		    	{
		    		mETTwo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	}
				
				mbShowPassword = isChecked;
				
				// The flag is saved in the package-named preferences under "dalrodor_show_pwd" as
				// soon as the box is toggled.
				SharedPreferences playerPref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor2 = playerPref.edit();
		        editor2.putBoolean("dalrodor_show_pwd", isChecked);
		        editor2.commit();		        
			}
		});

    	return vDialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) 
    {
        super.onDialogClosed(positiveResult);

        // Change the preference if the positive button was clicked.
        if (positiveResult) {
            String editTextOne = mEditText.getText().toString();
            String editTextTwo = mETTwo.getText().toString();
            // Fields holding "ab" and "cd" give the value "ab\tcd".
            String value = new StringBuilder(String.valueOf(editTextOne)).append("\t").append(editTextTwo).toString();
            if (callChangeListener(value)) 
            {
                // wasBlocking is taken before the fields change, so this comparison covers the new
                // texts. The comparison inside setText runs after the fields have already changed.
                final boolean wasBlocking = shouldDisableDependents();
                mText = editTextOne;
                mTextTwo = editTextTwo;
                setText(value);
                final boolean isBlocking = shouldDisableDependents();
                if (isBlocking != wasBlocking) {
                    notifyDependencyChange(isBlocking);
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) 
    {
        // The default value is read from the XML attribute as a string.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
    {
        // A restored tab-joined string is split between the two fields; otherwise each field
        // receives the whole persisted string, or the default, unsplit.
        String sValue = restoreValue ? getPersistedString(mText) : (String) defaultValue;
        // For a restored "ab\tcd", nTab is 2, so field 0 gets "ab" and field 1 gets "cd".
        int nTab = (restoreValue && sValue != null) ? sValue.indexOf('\t') : -1;
        setText(0, nTab < 0 ? sValue : sValue.substring(0, nTab));
        setText(1, nTab < 0 ? (restoreValue ? getPersistedString(mTextTwo) : (String) defaultValue) : sValue.substring(nTab + 1));
    }

    @Override
    public boolean shouldDisableDependents()
    {
    	// Dependents are disabled when either field is empty, or when the base preference asks for
    	// it.
    	return TextUtils.isEmpty(mText) || TextUtils.isEmpty(mTextTwo) || super.shouldDisableDependents();
    }
    
    /**
     * Returns null before the dialog view is first created, and for any index other than 0 or 1.
     */
    public EditText getEditText(int nIndex) 
    {
    	EditText etRet = null;

        switch (nIndex)
        {
	    	case 0:
	        {
	            etRet = mEditText;
	    		break;
	        }
	    	case 1:
	        {	
	            etRet = mETTwo;
	    		break;
	        }
	        default:
	        {
	        	break;
	        }
        }

        return etRet;
    }
}
