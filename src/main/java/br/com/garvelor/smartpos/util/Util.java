/*
 * Static helpers shared across the app: printer control strings, single-file ZIP compression, text
 * trimming and cleanup, two-decimal rounding and locale formatting, date and time parsing and
 * formatting, a connectivity check, and builders for loading, confirmation and message dialogs.
 * The parsers read the "yyyy-MM-dd", "HH:mm:ss" and "yyyy-MM-dd HH:mm:ss" shapes that
 * FormatDateBD, TimeToStr and TimeStampToStr write. Several of them return the current instant, or
 * keep some of its fields, when input is null or malformed. The only shared mutable state is
 * dialogMessage, which Mensagem overwrites on every call. Confirm, Mensagem and ExibirAguardando
 * cast their Context to Activity, so they need an Activity context.
 */
package br.com.garvelor.smartpos.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Util {
    /**
     * Holds the dialog most recently built and shown by Mensagem; each call replaces it, so it
     * refers only to the latest message.
     */
    public static AlertDialog dialogMessage;
    /**
     * Each LIGA/DESLIGA pair switches one printer mode on and off by sending control byte 27 or
     * 29, then a command letter and a mode value. The two alignment DESLIGA strings are identical,
     * so either one sends the same mode-0 sequence.
     */
    public static String TECTOY_STR_LIGA_CENTRO = "" + (char) 27 + "a1";
    public static String TECTOY_STR_DESLIGA_CENTRO = "" + (char) 27 + "a0";
    public static String TECTOY_STR_LIGA_ALINHAR_DIREITA = "" + (char) 27 + "a2";
    public static String TECTOY_STR_DESLIGA_ALINHAR_DIREITA = "" + (char) 27 + "a0";
    public static String TECTOY_STR_LIGA_EXTRA = "" + (char) 27 + "!" + (char) 22;
    public static String TECTOY_STR_DESLIGA_EXTRA = "" + (char) 27 + "!" + (char) 0;
    public static String TECTOY_STR_LIGA_NEGRITO= "" + (char) 27 + "E1";
    public static String TECTOY_STR_DESLIGA_NEGRITO= "" + (char) 27 + "E0";
    public static String TECTOY_STR_LIGA_INVERTIDO = "" + (char) 29 + "B1";
    public static String TECTOY_STR_DESLIGA_INVERTIDO = "" + (char) 29 + "B0";

    /**
     * Writes a ZIP archive at arqSaida holding one entry named after the input file's base name,
     * with no directory part, and copies the input into it in 4096-byte chunks. An existing file
     * at arqSaida is replaced.
     */
    public static void CompactarZIP(String arqEntrada, String arqSaida) throws IOException {
        byte[] dados = new byte[4096];
        FileOutputStream destino = new FileOutputStream(new File(arqSaida));

        ZipOutputStream saida = new ZipOutputStream(new BufferedOutputStream(destino));

        File file = new File(arqEntrada);
        FileInputStream streamDeEntrada = new FileInputStream(file);
        BufferedInputStream origem = new BufferedInputStream(streamDeEntrada, 4096);
        ZipEntry entry = new ZipEntry(file.getName());

        saida.putNextEntry(entry);
        int cont;

        // read returns how many bytes it actually filled, so only that many are written; -1 marks
        // the end of input.
        while((cont = origem.read(dados, 0, 4096)) != -1) {
            saida.write(dados, 0, cont);
        }

        origem.close();
        // Closing the ZipOutputStream finishes the open entry, writes the archive's central
        // directory and closes the file stream beneath it; without this step the archive is
        // unreadable.
        saida.close();
    }

    /**
     * Null or empty text yields a fixed placeholder. Text whose trimmed length fits in count comes
     * back trimmed. Longer text is cut to count - 3 characters of the untrimmed text plus "...",
     * so the result is count characters long: a 20-character name with count 10 becomes its first
     * 7 characters followed by "...". A count below 3 makes substring throw.
     */
    public static String Elipsize(String texto, int count){
        if (texto == null || "".equals(texto)){
            // The round trip through ISO-8859-1 bytes leaves the text unchanged, since each of its
            // characters exists in that charset.
            byte[] bytes = "Consumidor não identificado".getBytes(StandardCharsets.ISO_8859_1);
            return new String(bytes, StandardCharsets.ISO_8859_1);
        } else {
            if(count >= texto.trim().length()){
                return texto.trim();
            } else {
                return texto.substring(0, count - 3) + "...";
            }
        }
    }

    /**
     * Builds a non-cancelable dialog from the loading layout with message in its text view, but
     * does not show it. The caller must call show() and later dismiss(), and because back press
     * cannot close it, the dismiss has to come from code.
     */
    public static AlertDialog loading(Context context, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View layout = LayoutInflater.from(context).inflate(R.layout.model_loading_update_system,null);
        TextView txvLoading = (TextView)layout.findViewById(R.id.txvLoading);
        txvLoading.setText(message);
        builder.setView(layout);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);

        return alertDialog;
    }

    /**
     * Rounds to two decimals half-up by formatting and then reparsing: 7.456 formats as "7.46" and
     * returns 7.46. The pattern has no grouping, so the decimal separator is the only locale
     * difference.
     */
    public static double Arreondar(double valor){
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        // In locales with a comma decimal separator the text reads "7,46", which Double cannot
        // parse, so the comma is swapped for a dot first.
        String xValor = df.format(valor).replace(",", ".");

        return new Double(xValor);
    }

    /**
     * Formats with exactly two decimals and grouping in the device's default locale, so 1234.5
     * becomes "1,234.50" in a US locale and "1.234,50" in a Brazilian one.
     */
    public static String FormatFloat(double valor){
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(true);

        return numberFormat.format(valor);
    }

    /**
     * Returns true only when an active network exists and reports itself both connected or
     * connecting and available; with no active network, getActiveNetworkInfo gives null and the
     * result is false.
     */
    public static boolean VerificaConexao(Context contexto) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting() && netInfo.isAvailable()) {
            result = true;
        }
        return result;
    }

    /**
     * Expects "yyyy-MM-dd" and sets the year, the zero-based month (month 12 becomes index 11) and
     * the day. Hour, minute, second and millisecond stay at the current time. A null argument
     * throws from split, before the try.
     */
    public static Date ConverteDate(String data){
        Calendar calendar = Calendar.getInstance();
        String[] arData = data.split("-");

        // All three values are parsed before set runs, so a missing or non-numeric part returns
        // the current instant unchanged.
        try{
            calendar.set(new Integer(arData[0]).intValue(),
                    new Integer(arData[1]).intValue() - 1, new Integer(arData[2]).intValue());
        } catch(Exception e) { }

        return calendar.getTime();
    }

    /**
     * Hides the soft keyboard for the window that owns editText. The view must be attached,
     * because its window token is what tells the input method service which window to act on.
     */
    public static void OcultarTeclado(EditText editText, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Applies an "HH:mm:ss" string to today's date and keeps the current milliseconds; null
     * returns the current instant.
     */
    public static Date ConverteTime(String horas){
        Calendar calendar = Calendar.getInstance();
        if(horas == null)
            return calendar.getTime();

        String[] arHoras = horas.split(":");

        try{
            // These three lines set each date field back to its own current value, so only the
            // time fields below change the result.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            // Fields are set one at a time, so a failure keeps those already set: "14:30" sets
            // hour 14 and minute 30, then indexing the missing seconds throws and the current
            // seconds remain.
            calendar.set(Calendar.HOUR_OF_DAY, new Integer(arHoras[0]).intValue());
            calendar.set(Calendar.MINUTE, new Integer(arHoras[1]).intValue());
            calendar.set(Calendar.SECOND, new Integer(arHoras[2]).intValue());
        } catch(Exception e) { }

        return calendar.getTime();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone, keeps the current milliseconds, and
     * logs each input it receives.
     */
    public static Date StrToTimeStamp(String timeStamp){
        Calendar calendar = Calendar.getInstance();

        if(timeStamp == null)
            return calendar.getTime();

        Log.d("__log__", timeStamp);

        int posicao;
        String xHoras;
        String[] arHoras;

        String[] arData = timeStamp.split("-");
        // The day is the first two characters of the third dash-separated piece, "dd HH:mm:ss".
        // This runs outside the try, so input with fewer than three pieces, or a third piece
        // shorter than two characters, throws to the caller.
        String xDia = arData[2].substring(0, 2);

        try{
            posicao = timeStamp.indexOf(":");
            // The time is the eight characters starting two before the first colon. With a full
            // date in front, that colon sits at index 13, so characters 11 to 18 give "HH:mm:ss".
            xHoras = timeStamp.substring(posicao - 2, (posicao - 2) + 8);
            arHoras = xHoras.split(":");

            // All six values are parsed before set runs, so any bad value leaves the calendar at
            // the current instant.
            calendar.set(new Integer(arData[0]).intValue(),
                    new Integer(arData[1]).intValue() - 1, new Integer(xDia).intValue(),
                    new Integer(arHoras[0]).intValue(), new Integer(arHoras[1]).intValue(), new Integer(arHoras[2]).intValue() );
        } catch(Exception e) {
            Log.e("Error", e.getMessage());
        }

        return calendar.getTime();
    }

    /**
     * Combines today's year, month and day with an "HH:mm:ss" string. Unlike ConverteTime, all
     * values are parsed before the single set call, so any malformed part returns the current
     * instant with no field changed.
     */
    public static Date StrToTime(String time){
        Calendar calendar = Calendar.getInstance();
        if(time == null)
            return calendar.getTime();

        String[] arHoras = time.split(":");

        try{
            calendar.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                    new Integer(arHoras[0]).intValue(), new Integer(arHoras[1]).intValue(), new Integer(arHoras[2]).intValue() );
        } catch(Exception e) { }

        return calendar.getTime();
    }

    /**
     * Same parse as StrToTimeStamp, but the day extraction sits inside the try and nothing is
     * logged. So malformed input of any kind, including a short date, returns the current instant
     * instead of throwing, and null does too.
     */
    public static Date ConverteTimeStamp(String dataHora){
        Calendar calendar = Calendar.getInstance();
        if(dataHora == null)
            return calendar.getTime();

        int posicao;
        String xHoras;
        String xDia;
        String[] arHoras;


        String[] arData = dataHora.split("-");

        try{
            xDia = arData[2].substring(0, 2);
            posicao = dataHora.indexOf(":");
            xHoras = dataHora.substring(posicao - 2, (posicao - 2) + 8);
            arHoras = xHoras.split(":");

            calendar.set(new Integer(arData[0]).intValue(),
                    new Integer(arData[1]).intValue() - 1, new Integer(xDia).intValue(),
                    new Integer(arHoras[0]).intValue(), new Integer(arHoras[1]).intValue(),
                    new Integer(arHoras[2]).intValue());
        } catch(Exception e) { }

        return calendar.getTime();
    }

    /**
     * Each formatter is created per call, so no SimpleDateFormat instance is shared between
     * threads; all of them use the default locale and time zone. The dd/MM/yyyy and HH:mm forms
     * are for display, while FormatDateBD, TimeToStr and TimeStampToStr write the shapes that
     * ConverteDate, ConverteTime and ConverteTimeStamp read back.
     */
    public static String DateToStr(Date data){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return dateFormat.format(data);
    }
    public static String DateTimeToStr(Date data){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return dateFormat.format(data);
    }
    public static String FormatDateBD(Date data){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(data);
    }
    public static String TimeToStr(Date data){
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        return timeFormat.format(data);
    }
    public static String TimeStampToStr(Date data){
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return timeFormat.format(data);
    }

    /**
     * The context is cast to Activity to reach its layout inflater, so any other Context throws
     * ClassCastException. Like loading, the dialog is returned unshown and non-cancelable.
     */
    public static AlertDialog ExibirAguardando(Context contexto, String titulo){
        /**
         * Método que carrega um AlertDialog de aguardando.
         */
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setTitle(titulo);

        View view = ((Activity) contexto).getLayoutInflater().inflate(R.layout.model_sincronizar, null);

        builder.setView(view);
        builder.setIcon(R.drawable.ic_wait);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);

        return alertDialog;
    }

    /**
     * Shows the message layout in a dialog with a transparent window background. The dialog is
     * neither returned nor stored in dialogMessage, and its text view keeps whatever the layout
     * defines.
     */
    public static void DialogMessage(Context contexto) {
        final Dialog dialog = new Dialog(contexto);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.model_mensagem);
        dialog.show();
        dialog.getWindow().setLayout(-101, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows a yes/no dialog with a blue header and a question icon. evento runs on "Sim", while
     * "Não" only dismisses the dialog. A null evento gives a "Sim" button that just closes it.
     */
    public static void Confirm(Context contexto, String titulo, String mensagem, DialogInterface.OnClickListener evento){
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);

        View layoutHeader = LayoutInflater.from(contexto).inflate(R.layout.model_header_message,null);
        ImageView imgHeaderMessage = (ImageView)layoutHeader.findViewById(R.id.imgHeaderMessage);
        LinearLayout container = (LinearLayout) layoutHeader.findViewById(R.id.containerMessage);
        container.setBackgroundColor(((Activity) contexto).getResources().getColor(R.color.blue_500));
        TextView txvHeaerMessage = (TextView)layoutHeader.findViewById(R.id.txvLabelHeader);
        txvHeaerMessage.setText(titulo);
        builder.setCustomTitle(layoutHeader);

        imgHeaderMessage.setImageDrawable(((Activity) contexto).getResources().getDrawable(R.drawable.ic_question));

        View view = ((Activity) contexto).getLayoutInflater().inflate(R.layout.model_mensagem, null);
        TextView txvMensagem = (TextView) view.findViewById(R.id.txvMensagem);
        txvMensagem.setText(mensagem);

        builder.setView(view);

        if(evento != null) {
            builder.setPositiveButton("Sim", evento);
        } else {
            builder.setPositiveButton("Sim", null);
        }

        builder.setNegativeButton("Não", null);

        AlertDialog alertDialog = builder.create();

        // getButton returns null until the dialog has been shown, so the tint, text colour and
        // margin changes below must come after show().
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundTintList(((Activity) contexto).getResources().getColorStateList(R.color.blue_500));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundTintList(((Activity) contexto).getResources().getColorStateList(R.color.vermelho_2));

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 5-pixel right margin on "Não" puts space between the two tinted buttons.
        params.setMargins(0, 0, 5, 0);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setLayoutParams(params);

    }

    /**
     * Accepts plain Base64 or a data URI; for a data URI, everything up to and including the first
     * comma is dropped before decoding. Null input, invalid Base64 or any other exception ends in
     * null. BitmapFactory also returns null when the bytes are not a decodable image.
     */
    public static Bitmap base64ToBitmap(String base64String) {
        try {
            if (base64String.contains(",")) {
                base64String = base64String.substring(base64String.indexOf(",") + 1);
            }

            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The dialog cannot be cancelled by back press or an outside touch, so it closes only through
     * "Ok", which runs evento when one is given. tipo sets the header colour and icon before
     * create(), and the matching button tint after show(), once getButton returns a button. A null
     * tipo throws at the first switch.
     */
    public static void Mensagem(Context contexto, String titulo, String mensagem, TIPO_MENSAGEM tipo, DialogInterface.OnClickListener evento){
        /**
         * Exibe uma mensagem ao usuário
         */

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);


        View layoutHeader = LayoutInflater.from(contexto).inflate(R.layout.model_header_message,null);
        ImageView imgHeaderMessage = (ImageView)layoutHeader.findViewById(R.id.imgHeaderMessage);
        LinearLayout container = (LinearLayout) layoutHeader.findViewById(R.id.containerMessage);
        TextView txvHeaerMessage = (TextView)layoutHeader.findViewById(R.id.txvLabelHeader);
        txvHeaerMessage.setText(titulo);
        builder.setCustomTitle(layoutHeader);
        builder.setCancelable(false);

        View view = ((Activity) contexto).getLayoutInflater().inflate(R.layout.model_mensagem, null);
        TextView txvMensagem = (TextView) view.findViewById(R.id.txvMensagem);
        txvMensagem.setText(mensagem);

        builder.setView(view);
        builder.setPositiveButton("Ok", evento);

        switch (tipo){
            case INFORMATION:
                container.setBackgroundColor(((Activity) contexto).getResources().getColor(R.color.blue_500));
                imgHeaderMessage.setImageDrawable(((Activity) contexto).getResources().getDrawable(R.drawable.ic_information));
                break;
            case WARNING:
                container.setBackgroundColor(((Activity) contexto).getResources().getColor(R.color.gold));
                imgHeaderMessage.setImageDrawable(((Activity) contexto).getResources().getDrawable(R.drawable.ic_warning));
                break;
            case ERROR:
                container.setBackgroundColor(((Activity) contexto).getResources().getColor(R.color.vermelho_2));
                imgHeaderMessage.setImageDrawable(((Activity) contexto).getResources().getDrawable(R.drawable.ic_danger));
                break;
        }

        // The reference goes into the shared field; a later call replaces it without dismissing
        // the dialog it held.
        dialogMessage = builder.create();
        dialogMessage.show();
        dialogMessage.getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        switch (tipo){
            case INFORMATION:
                dialogMessage.getButton(Dialog.BUTTON_POSITIVE).setBackgroundTintList(((Activity) contexto).getResources().getColorStateList(R.color.blue_500));
                break;
            case WARNING:
                dialogMessage.getButton(Dialog.BUTTON_POSITIVE).setBackgroundTintList(((Activity) contexto).getResources().getColorStateList(R.color.gold));
                break;
            case ERROR:
                dialogMessage.getButton(Dialog.BUTTON_POSITIVE).setBackgroundTintList(((Activity) contexto).getResources().getColorStateList(R.color.vermelho_2));
                break;
        }
    }

    /**
     * Setting the text with BufferType.SPANNABLE makes getText return a Spannable, which the cast
     * relies on. The strike span then covers the whole text, so empty text gets an empty span and
     * null text throws at text.length().
     */
    public static void setTextTashed( final TextView txv, final String text) {

        txv.setText(text, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) txv.getText();
        StrikethroughSpan strike = new StrikethroughSpan();
        spannable.setSpan(strike, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    /**
     * Keeps each character that Integer.parseInt accepts on its own and drops the rest, so "ab1-2
     * 3" gives "123". parseInt accepts any Unicode decimal digit, not only ASCII 0 to 9.
     */
    public static String onlyDigits(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) >= '0' || str.charAt(i) <= '9'){
                try {
                    String xInt = str.substring(i, i + 1);
                    Integer.parseInt(xInt);
                    result.append(str.substring(i, i + 1));
                }catch (Exception e){
                }
            }
        }

        return result.toString();
    }

    /**
     * Keeps only the characters that are neither digits nor '-', then trims the result: "12-ab 3"
     * gives "ab".
     */
    public static String OnlyNumber(String value){
        StringBuffer result = new StringBuffer();
        for (int i=0; i<value.length(); i++) {
            if(!Character.isDigit(value.charAt(i))&&value.charAt(i)!='-') {
                result.append(value.charAt(i));
            }
        }
        return result.toString().trim();
    }
    /**
     * NFD splits an accented letter into its base letter plus a combining mark, and the regex then
     * drops every non-ASCII character, so "ação" becomes "acao". Characters with no ASCII base,
     * such as "€", disappear entirely.
     */
    public static String removerAcentos(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Drops each character that trim() would remove, meaning every character at or below U+0020
     * (spaces, tabs, line breaks and other control characters), so " 1 2\t3\n" gives "123". A
     * non-breaking space lies above that range and stays.
     */
    public static String removerSpacoBranco(String str) {
        String retorno = "";
        for (int i = 0; i < str.length(); i++) {
            retorno += (str.substring(i,i+1).trim().equals(""))?"":str.substring(i,i+1);
        }
        return retorno;
    }

    /**
     * Non-lenient parsing rejects out-of-range fields such as "25:00" or "10:75". However,
     * parse(String) only needs a valid leading part, so "10:30 extra" still returns true.
     */
    public static boolean ValidateStringTime(String time){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        sdf.setLenient(false);

        try {
            sdf.parse(time);

            return true;     // this is in valid format.
        } catch (ParseException e) {
            return false;    // this is not in a valid format.
        }
    }
}
