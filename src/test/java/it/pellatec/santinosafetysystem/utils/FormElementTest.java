/*
 * Pins down FormElement's value and required-value rules for each kind of view it wraps. An
 * EditText gives its text, a CheckBox gives 1 or 0 for ticked or not, and a RadioGroup gives the
 * number on its checked button's label. An element with no view keeps whatever value is set on it.
 * hasRequiredValue is true for an optional element. A required one needs non-empty text, a full
 * address when the email flag is set, a ticked box or a checked radio button.
 */
package it.pellatec.santinosafetysystem.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.pellatec.santinosafetysystem.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormElementTest {

    private Context context;

    @Before
    public void setUp() {
        // The AppCompat widgets used here need an AppCompat theme, which the bare application
        // context does not carry.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    @Test
    public void requiredTextNeedsAValueAndAnEmailNeedsAValidOne() {
        EditText name = new AppCompatEditText(context);
        // The first boolean marks an email field and the second a required one; the last argument
        // is the starting value.
        FormElement<EditText, String> required = new FormElement<>(name, "nome", "Nome", false, true, "");
        FormElement<EditText, String> optional = new FormElement<>(new AppCompatEditText(context), "note", "Note", false, false, "");
        FormElement<EditText, String> email = new FormElement<>(new AppCompatEditText(context), "mail", "E-mail", true, true, "");
        assertFalse(required.hasRequiredValue());
        assertTrue(optional.hasRequiredValue());
        name.setText("Mario");
        assertEquals("Mario", required.getValue());
        assertTrue(required.hasRequiredValue());

        // An address with nothing after the @ fails the email check even though the field is not
        // empty.
        email.elem.setText("mario.rossi@");
        assertFalse(email.hasRequiredValue());
        email.elem.setText("mario.rossi@example.com");
        assertTrue(email.hasRequiredValue());
    }

    @Test
    public void aRequiredCheckboxMustBeTicked() {
        CheckBox box = new AppCompatCheckBox(context);
        FormElement<CheckBox, Integer> privacy = new FormElement<>(box, "priv", "Privacy", false, true, 0);
        assertFalse(privacy.hasRequiredValue());
        // Each click flips the box, and the value follows it, 1 then 0; a required box passes only
        // while ticked.
        box.performClick();
        assertEquals(Integer.valueOf(1), privacy.getValue());
        assertTrue(privacy.hasRequiredValue());
        box.performClick();
        assertEquals(Integer.valueOf(0), privacy.getValue());
        assertFalse(privacy.hasRequiredValue());
    }

    /**
     * Buttons labelled "0" and "1" plus a plain TextView, so the group also holds a child that is
     * not a RadioButton.
     */
    private RadioGroup clientButtons() {
        RadioGroup group = new RadioGroup(context);
        for (String label : new String[] {"0", "1"}) {
            RadioButton button = new RadioButton(context);
            button.setText(label);
            group.addView(button);
        }
        group.addView(new TextView(context));
        return group;
    }

    @Test
    public void aRadioGroupValueMustMatchAButtonLabel() {
        RadioGroup group = clientButtons();
        // A starting value of 2 matches no label, so nothing is checked and the required check
        // fails.
        FormElement<RadioGroup, Integer> client = new FormElement<>(group, "cliente", "Cliente", false, true, 2);
        assertFalse(client.hasRequiredValue());
        // setValue(1) checks the button labelled "1", which is the second child.
        client.setValue(1);
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        assertTrue(client.hasRequiredValue());
        // A button checked through the group directly is read back from its label as 0.
        group.check(group.getChildAt(0).getId());
        assertEquals(Integer.valueOf(0), client.getValue());
        assertTrue(client.hasRequiredValue());
        // A value with no matching label leaves the checked button unchanged, so getValue still
        // gives 0.
        client.setValue(7);
        assertEquals(Integer.valueOf(0), client.getValue());
    }

    @Test
    public void fieldsMadeWithoutAValueStartEmpty() {
        EditText note = new AppCompatEditText(context);
        // The four-argument form has no starting value, yet still reads what is typed.
        FormElement<EditText, String> text = new FormElement<>(note, "note", "Note", false);
        note.setText("Ciao");
        assertEquals("Ciao", text.getValue());

        // Required but with no starting value, so the box starts unticked and the group starts
        // with nothing checked.
        FormElement<CheckBox, Integer> privacy = new FormElement<>(new AppCompatCheckBox(context), "priv", "Privacy", false, true);
        assertFalse(privacy.elem.isChecked());
        assertFalse(privacy.hasRequiredValue());
        FormElement<RadioGroup, Integer> client = new FormElement<>(clientButtons(), "cliente", "Cliente", false, true);
        assertFalse(client.hasRequiredValue());
        client.setValue(1);
        assertTrue(client.hasRequiredValue());

        // With a null view the element holds the value itself: "" fails the required check and
        // "X1" passes.
        FormElement<View, String> code = new FormElement<>(null, "codice", "Codice", false, true, "");
        assertFalse(code.hasRequiredValue());
        code.setValue("X1");
        assertTrue(code.hasRequiredValue());
    }
}
