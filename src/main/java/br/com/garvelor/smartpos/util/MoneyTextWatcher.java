package br.com.garvelor.smartpos.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats what is typed in an EditText as a money amount of the given locale: the digits are read
 * as cents, so typing 1, 2, 5, 0 under pt-BR shows "R$ 12,50". The text keeps exactly the digits
 * of the amount, which is how the caller reads it back (only the digits, divided by 100).
 */
public class MoneyTextWatcher implements TextWatcher {
    private final WeakReference<EditText> campo;
    private final NumberFormat formato;

    public MoneyTextWatcher(EditText campo, Locale locale) {
        this.campo = new WeakReference<>(campo);
        this.formato = NumberFormat.getCurrencyInstance(locale);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        EditText editText = campo.get();
        if (editText == null) return;

        String digitos = editable.toString().replaceAll("[^0-9]", "");
        BigDecimal valor = digitos.isEmpty() ? BigDecimal.ZERO : new BigDecimal(digitos).movePointLeft(2);
        String formatado = formato.format(valor);
        if (formatado.equals(editable.toString())) return;

        // Removed while the text is replaced, so the change does not come back here.
        editText.removeTextChangedListener(this);
        editText.setText(formatado);
        editText.setSelection(formatado.length());
        editText.addTextChangedListener(this);
    }
}
