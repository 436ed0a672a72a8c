/*
 * Shows a statement of point redemptions fetched from the server for a chosen day range and
 * optional time window, lists them, and prints a summary slip on the configured POS printer model.
 * onCreate binds the views and picks a printer service by model, and the filter button builds a
 * dialog whose period buttons and time fields set the shared datai and dataf fields. Its search
 * button calls BuscarDadosServidor, whose async callback replaces dadosResgateList and the list
 * adapter. The print menu item reads that same list and the current datai and dataf, totals
 * discounts, groups them by payment method through FindResumoPagto, and writes the slip. Printing
 * before any search prints an empty report dated today.
 */
package br.com.garvelor.smartpos.activitys;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.adapters.ExtratoResgateAdapter;
import br.com.garvelor.smartpos.beans.DadosResgate;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.enuns.PeriodoResgate;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.AlvoniaService;
import br.com.garvelor.smartpos.util.Util;
import br.com.garvelor.smartpos.util.alvonia.AlvoniaPos700Service;
import br.com.garvelor.smartpos.util.alvonia.tPRNTR;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The fields are shared by the dialog listeners, the network callback and the print menu, so a
 * value written by one is read by the others later.
 */
public class ExtratoResgateActivity extends AppCompatActivity {

    /**
     * The application object cast to Repositorio holds the config (printer model, token, company
     * name), the base API URL, the unit id and the TecToy printer.
     */
    private Repositorio repositorio;
    private Toolbar actionBar;
    /**
     * Built only when the model is ALVONIA_GPOS_700, otherwise null; only the GPOS_700 print
     * branch dereferences it.
     */
    private AlvoniaPos700Service serviceGPos700;
    /**
     * Built only when the model is ALVONIA_GPOS_800, otherwise null; only the GPOS_800 print
     * branch uses it.
     */
    private AlvoniaService alvoniaService;
    /**
     * Replaced by a new list on each successful search rather than cleared, and the print menu
     * reads whichever list is current.
     */
    private List<DadosResgate> dadosResgateList;
    /**
     * Start and end day of the period; the search sends only Util.FormatDateBD of each, and
     * printing shows them as dd/MM/yyyy.
     */
    private Calendar datai, dataf;
    private ExtendedFloatingActionButton btnFiltro, btnVoltar;
    private ExtratoResgateAdapter adapter;
    private ListView listViewExtratoResgate;
    private TextView txvQtdResgates;
    /**
     * Holds the most recently built filter dialog, so the close link and the search callback can
     * dismiss it.
     */
    private AlertDialog modalFiltro;
    /**
     * The selected period button is painted color_pix and the other two white, giving a single
     * visible selection.
     */
    private Button btnUlt7dias,btnOntem, btnHoje;
    private PeriodoResgate periodoResgate = PeriodoResgate.NONE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before loadComponents looks up views, and loadComponents must run
        // before addEventListenner sets listeners on those views, or the lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extrato_resgate);

        actionBar = findViewById(R.id.actionBar);
        // Installs the toolbar as the action bar so the options menu from onCreateOptionsMenu
        // appears on it.
        setSupportActionBar(actionBar);
        loadComponents();
        addEventListenner();
    }

    private void loadComponents(){
        // The cast only succeeds if the manifest's application class is Repositorio.
        repositorio = (Repositorio) getApplication();
        dadosResgateList = new ArrayList<>();
        // Both default to now, so a print before any filter shows today as the period.
        datai = Calendar.getInstance();
        dataf = Calendar.getInstance();

        // The two checks are independent; for TECTOY neither service is built and printing goes
        // through repositorio.getTecToy().
        if(repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800)
            alvoniaService = new AlvoniaService(this);
        if(repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700)
            serviceGPos700 = new AlvoniaPos700Service(this);

        btnVoltar = findViewById(R.id.btnVoltar);
        btnFiltro = findViewById(R.id.btnFiltro);
        listViewExtratoResgate = findViewById(R.id.listViewExtratoResgate);
        txvQtdResgates = findViewById(R.id.txvQtdResgates);

    }
    private void addEventListenner(){
        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to the caller.
                finish();
            }
        });

        btnFiltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every click builds a fresh dialog with new views and listeners, so nothing typed
                // in a previous dialog carries over.
                AlertDialog.Builder builder = new AlertDialog.Builder(ExtratoResgateActivity.this);

                View viewHead = LayoutInflater.from(ExtratoResgateActivity.this).inflate(R.layout.custom_header, null);
                TextView txvCaptionHeader = viewHead.findViewById(R.id.txvCaptionHeader);
                ImageView imgHeader = viewHead.findViewById(R.id.imgHeader);
                LinearLayout containerHeader = viewHead.findViewById(R.id.containerHeader);

                // Resets the period to today on each opening, matching the Today button
                // highlighted a few lines below.
                datai = Calendar.getInstance();
                dataf = Calendar.getInstance();


                txvCaptionHeader.setText("Filtrar dados resgate");
                containerHeader.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this, R.color.cardview_dark_background));
                imgHeader.setImageDrawable(ContextCompat.getDrawable(ExtratoResgateActivity.this, R.drawable.ic_menu_bar));


                View viewBody = LayoutInflater.from(ExtratoResgateActivity.this).inflate(R.layout.model_filtro_resgate, null);
                EditText txtHorai = viewBody.findViewById(R.id.txtHorai);
                btnUlt7dias = viewBody.findViewById(R.id.btnUlt7dias);
                btnOntem = viewBody.findViewById(R.id.btnOntem);
                btnHoje = viewBody.findViewById(R.id.btnHoje);
                // Marks Today as the initially selected period to match the reset datai and dataf.
                btnHoje.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.color_pix));

                // Masks the start time as HH:MM. Typing "1" then "4" makes the length go from 1 to
                // 2, so a colon is added, giving "14:" with the caret at the end. Backspacing
                // "14:" to "14" goes from 3 to 2, so no colon is re-added and deletion works. The
                // setText inside afterTextChanged re-enters the watcher, but the new lengths (2 to
                // 3, or 5) match neither branch, so it does not loop.
                txtHorai.addTextChangedListener(new TextWatcher() {
                    private int beforeLenght;
                    private int afterLenghth;
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Keeps the trimmed length before the edit, so afterTextChanged can tell a
                        // 1-to-2 growth from a deletion.
                        beforeLenght = charSequence.toString().trim().length();
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        afterLenghth = editable.toString().trim().length();

                        // Cuts anything past five characters, for example "12:345" becomes
                        // "12:34", and moves the caret to the end.
                        if(afterLenghth > 5){
                            txtHorai.setText(txtHorai.getText().toString().substring(0,5));
                            txtHorai.setSelection(txtHorai.getText().length());
                        }
                        else if(beforeLenght == 1 && afterLenghth == 2){
                            txtHorai.setText(txtHorai.getText().toString() + ":");
                            txtHorai.setSelection(txtHorai.getText().length());
                        }
                    }
                });
                // The end time field gets the same HH:MM mask as the start time, so the two
                // watchers must be kept in sync when changed.
                EditText txtHoraf = viewBody.findViewById(R.id.txtHoraf);

                txtHoraf.addTextChangedListener(new TextWatcher() {
                    private int beforeLenght;
                    private int afterLenghth;
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        beforeLenght = charSequence.toString().trim().length();
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        afterLenghth = editable.toString().trim().length();

                        if(afterLenghth > 5){
                            txtHoraf.setText(txtHoraf.getText().toString().substring(0,5));
                            txtHoraf.setSelection(txtHoraf.getText().length());
                        }
                        else if(beforeLenght == 1 && afterLenghth == 2){
                            txtHoraf.setText(txtHoraf.getText().toString() + ":");
                            txtHoraf.setSelection(txtHoraf.getText().length());
                        }
                    }
                });
                Button btnFiltrarDados = viewBody.findViewById(R.id.btnFiltrarDados);

                // Validates both times, then starts the search; the dialog stays open until the
                // callback decides whether to close it.
                btnFiltrarDados.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // An empty time is accepted and simply not sent; a non-empty one must pass
                        // Util.ValidateStringTime, otherwise the field shows an error and the
                        // search is not started.
                        if(!"".equals(txtHorai.getText().toString()) && !Util.ValidateStringTime(txtHorai.getText().toString())){
                            txtHorai.setError("Hora inválida");
                            return;
                        }

                        if(!"".equals(txtHoraf.getText().toString()) && !Util.ValidateStringTime(txtHoraf.getText().toString())){
                            txtHoraf.setError("Hora inválida");
                            return;
                        }

                        if(datai == null && dataf == null){
                            Util.Mensagem(ExtratoResgateActivity.this,"Resgatar pontos", "Período não selecionado", TIPO_MENSAGEM.ERROR,null);
                            return;
                        }

                        // Dates go through Util.FormatDateBD, while the times are passed as typed;
                        // BuscarDadosServidor decides whether they are sent.
                        BuscarDadosServidor(Util.FormatDateBD(datai.getTime()),Util.FormatDateBD(dataf.getTime()),txtHorai.getText().toString(),txtHoraf.getText().toString());

                    }
                });

                TextView txvFecharModal = viewBody.findViewById(R.id.txvFecharModal);
                // Dismisses the dialog without searching; datai and dataf keep whatever period was
                // last selected.
                txvFecharModal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        modalFiltro.dismiss();
                    }
                });

                btnUlt7dias.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Last seven days means start equals today minus seven and end equals
                        // today. Calendar.add rolls across months, so March 3 gives a start of
                        // February 24 in a non-leap year.
                        datai = Calendar.getInstance();
                        dataf = Calendar.getInstance();
                        datai.add(Calendar.DATE, -7);
                        btnUlt7dias.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.color_pix));

                        btnHoje.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.white));
                        btnOntem.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.white));
                    }
                });



                btnOntem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            // Yesterday shifts both start and end back one day, so the range is a
                            // single day.
                            datai = Calendar.getInstance();
                            dataf = Calendar.getInstance();

                            datai.add(Calendar.DATE, -1);
                            dataf.add(Calendar.DATE, -1);

                            btnOntem.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.color_pix));
                            btnHoje.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.white));
                            btnUlt7dias.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.white));

                    }
                });

                btnHoje.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Today sets both ends to now, covering the current day only.
                        datai = Calendar.getInstance();
                        dataf = Calendar.getInstance();
                        btnHoje.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.color_pix));
                        btnOntem.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.white));
                        btnUlt7dias.setBackgroundColor(ContextCompat.getColor(ExtratoResgateActivity.this,R.color.white));
                    }
                });

                builder.setView(viewBody);
                // Uses the inflated header view in place of a plain dialog title.
                builder.setCustomTitle(viewHead);
                // Stored in the field before show so the close link and the search callback can
                // reach this instance.
                modalFiltro = builder.create();
                modalFiltro.show();
            }
        });

    }

    /**
     * Runs the GET asynchronously with Ion, and the callback builds the list and refreshes the
     * screen. Parameters are joined by plain concatenation, for example
     * .../Point/extract/rescue?datai=A&dataf=B&unidade_id=3&horai=08:00&horaf=18:00.
     */
    private void BuscarDadosServidor(String xDatai, String xDataf, String horai, String horaf){
        // The loading dialog is dismissed first in the callback, so it closes on every outcome:
        // error, null result, server error or success.
        final AlertDialog loading = Util.loading(this, "Aguarde gerando relatório");
        loading.show();

        String pathRelatorio = ((Repositorio) getApplication()).getBaseUrlApi()+ "/Point/extract/rescue?datai="+xDatai+"&dataf="+xDataf;
        // The unit filter is sent only for a positive id; zero or negative sends no unit
        // parameter.
        if(repositorio.getUnidadeId() > 0 ){
            pathRelatorio += "&unidade_id="+String.valueOf(repositorio.getUnidadeId());
        }
        // The time window is sent only when both times are filled; a single time on its own is
        // dropped.
        if(horai != null && !"".equals(horai) && horaf != null && !"".equals(horaf)){
            pathRelatorio += "&horai="+horai+"&horaf="+horaf;
        }

        Ion.with(this)
                .load("GET",pathRelatorio)
                .addHeader("authorization",repositorio.getConfig().getToken123Bonus())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        loading.dismiss();
                        // A transport or parse failure arrives as e; its message is shown and the
                        // list is left unchanged.
                        if(e != null){
                            Util.Mensagem(ExtratoResgateActivity.this, "Atenção", "Falha ao buscar relatório de resgate " + e.getMessage(), TIPO_MENSAGEM.ERROR, null);
                            return;
                        }

                        if(result == null){
                            Util.Mensagem(ExtratoResgateActivity.this, "Atenção", "Falha de comunicação com o servidor ", TIPO_MENSAGEM.ERROR, null);
                            return;
                        }

                        // The server signals a failure with "error" equal to "1" and puts the text
                        // to show in "msg".
                        if("1".equals(result.get("error").getAsString())){
                            Util.Mensagem(ExtratoResgateActivity.this, "Atenção", result.get("msg").getAsString(), TIPO_MENSAGEM.ERROR, null);
                            return;
                        }

                        JsonArray resgates = result.get("resgates").getAsJsonArray();
                        // A new list is built here, so earlier results are discarded once the
                        // response passes the checks above.
                        dadosResgateList = new ArrayList<>();
                        for(int i=0; i < resgates.size(); i++){
                            JsonObject resgate = resgates.get(i).getAsJsonObject();
                            DadosResgate dadosResgate = new DadosResgate();

                            // dtresgate gives the day; the time of day is merged in further down
                            // from h_resgate.
                            dadosResgate.setData(Util.ConverteDate(resgate.get("dtresgate").getAsString()));
                            dadosResgate.setConsumidor(resgate.get("nome_consumidor").getAsString());
                            dadosResgate.setPremio(resgate.get("premio").getAsString());

                            // Maps meio_pagto codes 1 to 5 to labels; any other integer keeps its
                            // code with no label set. If the field is missing or not an integer,
                            // the catch sets code 0 and an empty label, and such entries are later
                            // left out of the printed per-method summary.
                            try{
                                dadosResgate.setMeioPagto(resgate.get("meio_pagto").getAsInt());

                                if(resgate.get("meio_pagto").getAsInt() == 1){
                                    dadosResgate.setDescMeioPagto("Dinheiro");
                                }
                                else if(resgate.get("meio_pagto").getAsInt() == 2){
                                    dadosResgate.setDescMeioPagto("Cartao de credito");
                                }
                                else if(resgate.get("meio_pagto").getAsInt() == 3){
                                    dadosResgate.setDescMeioPagto("Cartao de debito");
                                }
                                else if(resgate.get("meio_pagto").getAsInt() == 4){
                                    dadosResgate.setDescMeioPagto("Fidelidade");
                                }
                                else if(resgate.get("meio_pagto").getAsInt() == 5){
                                    dadosResgate.setDescMeioPagto("Pix");
                                }
                            }
                            catch(Exception e2){
                                dadosResgate.setMeioPagto(0);
                                dadosResgate.setDescMeioPagto("");
                            }


                            // Points are stored with their sign flipped, so 150 from the server
                            // becomes -150.
                            dadosResgate.setPontuacao(resgate.get("pontuacao").getAsDouble() * -1);
                            dadosResgate.setVlDesconto(resgate.get("vl_desconto").getAsDouble());

                                try{
                                    // Merges h_resgate into the date: "14:05:30" sets hour 14,
                                    // minute 5 and second 30. A missing value, fewer than three
                                    // parts or a non-number raises an exception that is swallowed,
                                    // leaving the date as Util.ConverteDate returned it.
                                    String[] horaArray = resgate.get("h_resgate").getAsString().split(":");
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(dadosResgate.getData());

                                    calendar.set(Calendar.HOUR_OF_DAY, new Integer(horaArray[0]));
                                    calendar.set(Calendar.MINUTE, new Integer(horaArray[1]));
                                    calendar.set(Calendar.SECOND, new Integer(horaArray[2]));

                                    dadosResgate.setData(calendar.getTime());
                                }
                                catch(Exception e1){

                                }


                            Log.d("__MEIO_PAGTO__", dadosResgate.toString());
                            // Each parsed record is appended in server order, which is also the
                            // display and print order.
                            dadosResgateList.add(dadosResgate);

                        }

                        // The dialog closes only when something was found; on an empty result it
                        // stays open for another filter, while the list and count below still
                        // update to empty and zero.
                        if(!dadosResgateList.isEmpty())
                            modalFiltro.dismiss();

                        // A new adapter over the new list replaces the old one, rather than
                        // notifying the old adapter.
                        adapter = new ExtratoResgateAdapter(ExtratoResgateActivity.this, dadosResgateList);
                        listViewExtratoResgate.setAdapter(adapter);

                        // Shows the number of redemptions returned, for example "Resgates: 0" for
                        // an empty result.
                        txvQtdResgates.setText("Resgates: "+String.valueOf(dadosResgateList.size()));
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the menu whose print item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_transacoes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Print handling has three independent model checks; a model matching none of them prints
        // nothing, and every path falls through to super.
        if(item.getItemId() == R.id.menu_imprimir_transacao){

            // Starts with a date-time pattern for the issue stamp and is reassigned to date-only
            // for the period line.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // Per-method summary rows, rebuilt on each print from dadosResgateList.
            List<ResumoMeioPagamentoResgate> resumoMeioPagamentoResgateList = new ArrayList<>();

            if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.TECTOY) {
                try {
                    // TecToy text is wrapped in Util marker strings that switch bold and centring
                    // on before the text and off after it.
                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + Util.TECTOY_STR_LIGA_CENTRO +
                            "Resgates de pontos\n" + Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO);
                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + Util.TECTOY_STR_LIGA_CENTRO + repositorio.getConfig().getEmpName() + "\n" +
                            Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO);
                    repositorio.getTecToy().imprimir("Emissao: "+fmt.format(Calendar.getInstance().getTime())+"\n");
                    fmt = new SimpleDateFormat("dd/MM/yyyy");
                    repositorio.getTecToy().imprimir("Periodo: "+fmt.format(datai.getTime())+" - "+fmt.format(dataf.getTime())+"\n");
                    repositorio.getTecToy().imprimir("================================\n");

                    // Sums every discount and groups by method. For methods 1 (10.0), 5 (4.5) and
                    // 1 (2.0): the first two each get a new row at positions 0 and 1, and the
                    // third finds row 0 and raises it to 12.0, so the total is 16.5.
                    double totDesc = 0;
                    int position = 0;
                    for(int i=0; i < dadosResgateList.size(); i++){
                        totDesc += dadosResgateList.get(i).getVlDesconto();


                        // Returns the existing row for this code, or a new unlisted row whose code
                        // is 0.
                        ResumoMeioPagamentoResgate resumoMeioPagamentoResgate = FindResumoPagto(resumoMeioPagamentoResgateList, dadosResgateList.get(i).getMeioPagto());

                        // A code above zero means the row was already in the list, so its value is
                        // increased through its stored position, which equals its list index
                        // because position is incremented after each add.
                        if(resumoMeioPagamentoResgate.getMeioPagto() > 0){
                            resumoMeioPagamentoResgateList.get(resumoMeioPagamentoResgate.getPosition()).setValor(resumoMeioPagamentoResgateList.get(resumoMeioPagamentoResgate.getPosition()).getValor() + dadosResgateList.get(i).getVlDesconto());
                        }
                        else{
                            // A new row takes the redemption's code, label and discount and is
                            // added at index position. Code-0 redemptions always land here, so
                            // each adds a row, and the print loop skips them.
                            resumoMeioPagamentoResgate.setMeioPagto(dadosResgateList.get(i).getMeioPagto());
                            resumoMeioPagamentoResgate.setDescMeioPagto(dadosResgateList.get(i).getDescMeioPagto());
                            resumoMeioPagamentoResgate.setValor(dadosResgateList.get(i).getVlDesconto());
                            resumoMeioPagamentoResgate.setPosition(position);
                            resumoMeioPagamentoResgateList.add(resumoMeioPagamentoResgate);
                            position++;
                        }

                    }

                    // Prints the redemption count and the summed discount in bold.
                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO+"Resgates: "+String.valueOf(dadosResgateList.size())+Util.TECTOY_STR_DESLIGA_NEGRITO+"\n");
                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO+"Desconto: " + Util.FormatFloat(totDesc) + Util.TECTOY_STR_DESLIGA_NEGRITO+"\n\n");
                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_CENTRO+Util.TECTOY_STR_LIGA_NEGRITO+
                            "Resumo meio de pagamento"+Util.TECTOY_STR_DESLIGA_NEGRITO+ Util.TECTOY_STR_DESLIGA_CENTRO+"\n");

                    if(!resumoMeioPagamentoResgateList.isEmpty()){
                        for (ResumoMeioPagamentoResgate resumo :resumoMeioPagamentoResgateList) {
                            // Rows with code 0 (unparsed methods) are left out of the printed
                            // summary, though their discounts are still in the total.
                            if(resumo.getMeioPagto() != 0)
                                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + resumo.descMeioPagto +": R$ "+Util.FormatFloat(resumo.getValor())+Util.TECTOY_STR_DESLIGA_NEGRITO +"\n");

                        }

                    }


                    // Trailing blank lines advance the paper after the summary.
                    repositorio.getTecToy().imprimir("   \n");
                    repositorio.getTecToy().imprimir("   \n");
                    repositorio.getTecToy().imprimir("   \n");
                    repositorio.getTecToy().imprimir("   \n");
                    repositorio.getTecToy().imprimir("   \n");

                } catch (Exception e) {
                    // A TecToy failure is shown to the user with the exception message.
                    Util.Mensagem(this, "Atenção", "Falha ao imprimir resgate " + e.getMessage(), TIPO_MENSAGEM.ERROR, null);
                }
            }

            // Each DrawString call passes the context, the printer from serviceGPos700, an
            // alignment, a style, flags and a font size: 18 for the title and the discount line,
            // 14 for the rest.
            if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700) {

                try {
                    SimpleDateFormat df;
                    // df is date-only, so on this model the issue line shows the day without a
                    // time.
                    df = new SimpleDateFormat("dd/MM/yyyy");
                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", true, false, false, 18, "Resgates de pontos \n\n");
                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", true, false, false, 14, repositorio.getConfig().getEmpName() + "\n\n");
                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 14, "Emissao: " + df.format(Calendar.getInstance().getTime()) + "\n");
                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Período: " + df.format(datai.getTime()) + " - " + df.format(dataf.getTime()) + "\n");
                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 14, "=============================\n");
                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 14, "=============================\n");


                    // Same total and per-method grouping as the TecToy branch, keyed on the code
                    // through FindResumoPagto.
                    double totDesc = 0;
                    int position = 0;
                    for(int i=0; i < dadosResgateList.size(); i++){
                        totDesc += dadosResgateList.get(i).getVlDesconto();


                        ResumoMeioPagamentoResgate resumoMeioPagamentoResgate = FindResumoPagto(resumoMeioPagamentoResgateList, dadosResgateList.get(i).getMeioPagto());

                        if(resumoMeioPagamentoResgate.getMeioPagto() > 0){
                            resumoMeioPagamentoResgateList.get(resumoMeioPagamentoResgate.getPosition()).setValor(resumoMeioPagamentoResgateList.get(resumoMeioPagamentoResgate.getPosition()).getValor() + dadosResgateList.get(i).getVlDesconto());
                        }
                        else{
                            resumoMeioPagamentoResgate.setMeioPagto(dadosResgateList.get(i).getMeioPagto());
                            resumoMeioPagamentoResgate.setDescMeioPagto(dadosResgateList.get(i).getDescMeioPagto());
                            resumoMeioPagamentoResgate.setValor(dadosResgateList.get(i).getVlDesconto());
                            resumoMeioPagamentoResgate.setPosition(position);
                            resumoMeioPagamentoResgateList.add(resumoMeioPagamentoResgate);
                            position++;
                        }

                    }

                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Resgates: "+String.valueOf(dadosResgateList.size())+"\n");
                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 18, "Desconto: " + Util.FormatFloat(totDesc));
                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", true, false, false, 14, "Resumo meio de pagamento\n");

                    if(!resumoMeioPagamentoResgateList.isEmpty()){
                        for (ResumoMeioPagamentoResgate resumo :resumoMeioPagamentoResgateList) {
                            // Code-0 rows are skipped here as well.
                            if(resumo.getMeioPagto() != 0)
                                tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, resumo.descMeioPagto +": R$ "+Util.FormatFloat(resumo.getValor()) +"\n");
                        }

                    }

                    // Blank lines advance the paper after the summary.
                    tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n");
                tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n");
                tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n");
                tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n");
                tPRNTR.DrawString(ExtratoResgateActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n");

                } catch (Exception e) {
                    // On this model a failure is only logged under the __LOG__ tag, with no
                    // message to the user.
                    Log.d("__LOG__", e.getMessage());
                }
            }

            // Bundle values take effect only when setFont is called again, so every size or format
            // change above a printStr is followed by setFont. setAlignStyle(2) is used for
            // headings and 1 for body lines.
            if(repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800) {
                // Called before the try, so an exception from it is not caught by this branch.
                alvoniaService.IniciarImpressao();
                try {
                    alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                    alvoniaService.getBundle().putInt("size", 34);
                    alvoniaService.getBundle().putInt("format", 1);  // 0-normal 1-negrito
                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                    alvoniaService.getmPrinter().setAlignStyle(2);

                    alvoniaService.getmPrinter().printStr("Resgates de pontos \n\n");

                    alvoniaService.getmPrinter().printStr(repositorio.getConfig().getEmpName() + "\n\n");

                    alvoniaService.getBundle().putInt("size", 22);  // Tamnho da fonte
                    alvoniaService.getmPrinter().setAlignStyle(1);
                    alvoniaService.getBundle().putInt("format", 0);  // 0-normal 1-negrito
                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                    // fmt still holds the date-time pattern here, because only the branch for the
                    // configured model runs.
                    alvoniaService.getmPrinter().printStr("Emissao: " + fmt.format(Calendar.getInstance().getTime()) + "\n");
                    fmt = new SimpleDateFormat("dd/MM/yyyy");

                    alvoniaService.getmPrinter().printStr("Período: " + fmt.format(datai.getTime()) + " - " + fmt.format(dataf.getTime()) + "\n");

                    alvoniaService.getBundle().putInt("format", 1);  // 0-normal 1-negrito
                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                    alvoniaService.getmPrinter().printStr("=============================\n");

                    alvoniaService.getBundle().putInt("format", 0);  // 0-normal 1-negrito
                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                    // Same total and per-method grouping as the other two branches.
                    double totDesc = 0;
                    int position = 0;
                    for (int i = 0; i < dadosResgateList.size(); i++) {
                        totDesc += dadosResgateList.get(i).getVlDesconto();


                        ResumoMeioPagamentoResgate resumoMeioPagamentoResgate = FindResumoPagto(resumoMeioPagamentoResgateList, dadosResgateList.get(i).getMeioPagto());

                        if(resumoMeioPagamentoResgate.getMeioPagto() > 0){
                            resumoMeioPagamentoResgateList.get(resumoMeioPagamentoResgate.getPosition()).setValor(resumoMeioPagamentoResgateList.get(resumoMeioPagamentoResgate.getPosition()).getValor() + dadosResgateList.get(i).getVlDesconto());
                        }
                        else{
                            resumoMeioPagamentoResgate.setMeioPagto(dadosResgateList.get(i).getMeioPagto());
                            resumoMeioPagamentoResgate.setDescMeioPagto(dadosResgateList.get(i).getDescMeioPagto());
                            resumoMeioPagamentoResgate.setValor(dadosResgateList.get(i).getVlDesconto());
                            resumoMeioPagamentoResgate.setPosition(position);
                            resumoMeioPagamentoResgateList.add(resumoMeioPagamentoResgate);
                            position++;
                        }

                    }

                    // Count and total discount go out in the normal format set just above.
                    alvoniaService.getmPrinter().printStr("Resgates: "+String.valueOf(dadosResgateList.size())+"\n");
                    alvoniaService.getmPrinter().printStr("Desconto: " + Util.FormatFloat(totDesc) + "\n\n");


                    // Switches to bold and the heading alignment for the summary title, then back
                    // to normal for the rows.
                    alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                    alvoniaService.getBundle().putInt("size", 22);  // Tamnho da fonte
                    alvoniaService.getBundle().putInt("format", 1);  // 0-normal 1-negrito
                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                    alvoniaService.getmPrinter().setAlignStyle(2);

                    alvoniaService.getmPrinter().printStr("Resumo meio de pagamento\n\n");

                    alvoniaService.getBundle().putInt("size", 22);  // Tamnho da fonte
                    alvoniaService.getmPrinter().setAlignStyle(1);
                    alvoniaService.getBundle().putInt("format", 0);  // 0-normal 1-negrito
                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());

                    if(!resumoMeioPagamentoResgateList.isEmpty()){
                        for (ResumoMeioPagamentoResgate resumo :resumoMeioPagamentoResgateList) {
                            // Code-0 rows are left out of the printed summary on this model too.
                            if(resumo.getMeioPagto() != 0)
                                alvoniaService.getmPrinter().printStr(resumo.descMeioPagto +": R$ "+Util.FormatFloat(resumo.getValor())+"\n");

                        }

                    }

                    alvoniaService.getmPrinter().printStr("\n");
                    alvoniaService.getmPrinter().printStr("\n");
                    alvoniaService.getmPrinter().printStr("\n");
                    alvoniaService.getmPrinter().printStr("\n");
                    alvoniaService.getmPrinter().printStr("\n");



                    // Issued once, after every printStr call of the slip.
                    alvoniaService.getmPrinter().print();

                } catch (Exception e) {

                }
                }


        }


        // The parent result is returned for all items, including the print item after it has been
        // handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does a linear search by code. A match returns the stored row; otherwise it returns a new
     * unlisted row with code 0 and position 0. Callers tell the two apart by testing the code for
     * being above zero.
     */
    private ResumoMeioPagamentoResgate FindResumoPagto(List<ResumoMeioPagamentoResgate> resumoMeioPagamentoResgateList, int meioPago){

        for (ResumoMeioPagamentoResgate resumoMeioPagamentoResgate: resumoMeioPagamentoResgateList) {
            if(meioPago == resumoMeioPagamentoResgate.getMeioPagto())
                return resumoMeioPagamentoResgate;

        }

        return new ResumoMeioPagamentoResgate();
    }

    /**
     * One summary line per payment method: position is its index in the summary list, and valor
     * holds the summed discounts. The print loops read descMeioPagto directly as a field.
     */
    private class ResumoMeioPagamentoResgate{
        private int position;
        private int meioPagto;
        private String descMeioPagto;
        private double valor;


        public String getDescMeioPagto() {
            return descMeioPagto;
        }

        public void setDescMeioPagto(String descMeioPagto) {
            this.descMeioPagto = descMeioPagto;
        }

        public double getValor() {
            return valor;
        }

        public void setValor(double valor) {
            this.valor = valor;
        }

        public int getMeioPagto() {
            return meioPagto;
        }

        public void setMeioPagto(int meioPagto) {
            this.meioPagto = meioPagto;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
