/*
 * Lists the completed sales returned by VendaDAO for a chosen period and prints them as a PIX
 * statement. Each filter button stores the filter kind and start date in tipoFiltro and
 * dataFilterIni. It then calls carregarDados, which queries the total and the rows and refreshes
 * the list. Printing from the options menu reads those same fields and vendaList. It tries the
 * TecToy printer, then the GPOS700 printer when that model is configured, then the Alvonia
 * service, and stops at the first path that completes. The database opened in onCreate stays open
 * until onDestroy so every filter press can query it.
 */
package br.com.garvelor.smartpos.activitys;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.alvonia.gedi.interfaces.IPRNTR;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.adapters.ExtratoPixAdapter;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.FiltroTransacoes;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.AlvoniaService;
import br.com.garvelor.smartpos.util.Util;
import br.com.garvelor.smartpos.util.alvonia.AlvoniaPos700Service;
import br.com.garvelor.smartpos.util.alvonia.tPRNTR;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExtratoPixActivity extends AppCompatActivity {
    private ListView listViewExtratoPix;
    private TextView txvTotal;
    private Repositorio repositorio;
    private ExtratoPixAdapter adapter;
    /**
     * Rows from the last carregarDados call; the print handler walks this list, so printing
     * follows the last query result.
     */
    private List<Venda> vendaList;
    private ConexaoDb conexaoDb;
    /**
     * Opened writable in onCreate and closed in onDestroy; every DAO call in this activity runs on
     * it.
     */
    private SQLiteDatabase dbSQLite;
    private VendaDAO vendaDAO;
    private ExtendedFloatingActionButton btnVoltar;
    private EditText txtHInicial, txtHFinal;
    /**
     * Set by the filter buttons and read only when printing, to choose how the period line is
     * written.
     */
    private FiltroTransacoes tipoFiltro;
    /**
     * Start date of the active filter, printed as the first date of the period.
     */
    private Date dataFilterIni;
    private LinearLayout containerFilterData, containerEmpty;
    private Button bntFilterHoje, btnHoje, btnOntem, btnUlt7dias, bntClearFilter;
    private AlvoniaService alvoniaService;
    /**
     * Created only when the configured model is ALVONIA_GPOS_700; it stays null otherwise, which
     * skips the GPOS700 print path.
     */
    private AlvoniaPos700Service serviceGPos700;
    private Toolbar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extrato_pix);
        actionBar = findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        alvoniaService = new AlvoniaService(ExtratoPixActivity.this);
        // These defaults match the first load below, which uses today's date and no hour bounds.
        tipoFiltro = FiltroTransacoes.HOJE;
        dataFilterIni = new Date();

        listViewExtratoPix = findViewById(R.id.listViewExtratoPix);
        txvTotal = findViewById(R.id.txvTotal);
        btnVoltar = findViewById(R.id.btnVoltar);
        txtHInicial = findViewById(R.id.txtHInicial);
        txtHFinal = findViewById(R.id.txtHFinal);
        containerFilterData = findViewById(R.id.containerFilterData);
        containerEmpty = findViewById(R.id.containerEmpty);
        bntFilterHoje = findViewById(R.id.bntFilterHoje);
        // The application object is cast to Repositorio; it supplies the config and the TecToy
        // printer used when printing.
        repositorio = (Repositorio) getApplication();
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700)
            serviceGPos700 = new AlvoniaPos700Service(ExtratoPixActivity.this);
        bntClearFilter = findViewById(R.id.bntClearFilter);
        btnHoje = findViewById(R.id.btnHoje);
        btnOntem = findViewById(R.id.btnOntem);
        btnUlt7dias = findViewById(R.id.btnUlt7dias);

        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        txtHInicial.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Once the trimmed start time reaches five characters, e.g. "08:30", focus jumps
                // to the end-time field; other lengths leave focus in place.
                int tamanho = txtHInicial.getText().toString().trim().length();
                if (tamanho == 5) {
                    txtHFinal.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

        });

        bntClearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the hour fields are cleared; the list keeps its rows until a filter button
                // reloads it.
                txtHInicial.setText("");
                txtHFinal.setText("");
                Util.OcultarTeclado(txtHInicial, ExtratoPixActivity.this);
            }
        });

        // Today is the initial filter, so its button starts with the same highlight color the
        // handlers below give the active button.
        btnHoje.setBackgroundColor(Color.parseColor("#B0E0E6"));

        conexaoDb = new ConexaoDb(ExtratoPixActivity.this);
        // The connection stays open for the activity's lifetime because carregarDados runs on
        // every filter press.
        dbSQLite = conexaoDb.getWritableDatabase();
        vendaDAO = new VendaDAO(ExtratoPixActivity.this, dbSQLite);

        // First load: today to today with empty hour strings, matching the empty hour fields.
        carregarDados(new Date(), new Date(), "", "");

        btnHoje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnUlt7dias.setBackgroundColor(Color.WHITE);
                btnOntem.setBackgroundColor(Color.WHITE);
                btnHoje.setBackgroundColor(Color.parseColor("#B0E0E6"));
                // The hour fields are offered only for today; the other period buttons hide them.
                containerFilterData.setVisibility(View.VISIBLE);
                tipoFiltro = FiltroTransacoes.HOJE;
                dataFilterIni = new Date();
                Util.OcultarTeclado(txtHInicial, ExtratoPixActivity.this);
                // The typed hour texts are passed as they are, so an empty field gives an empty
                // bound.
                carregarDados(new Date(), new Date(), txtHInicial.getText().toString(), txtHFinal.getText().toString());
            }
        });

        // Applies the typed hours to today without changing which period button is highlighted or
        // whether the hour fields are shown.
        bntFilterHoje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipoFiltro = FiltroTransacoes.HOJE;
                dataFilterIni = new Date();
                Util.OcultarTeclado(txtHInicial, ExtratoPixActivity.this);
                carregarDados(new Date(), new Date(), txtHInicial.getText().toString(), txtHFinal.getText().toString());
            }
        });

        btnOntem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipoFiltro = FiltroTransacoes.ONTEM;
                // The hour fields are cleared because yesterday is always loaded with empty hour
                // bounds and the fields are hidden below.
                txtHInicial.setText("");
                txtHFinal.setText("");
                Calendar calendario = Calendar.getInstance();
                // Calendar is lenient by default, so day 0 rolls back: on 1 March this yields the
                // last day of February, keeping the current time of day.
                calendario.set(Calendar.DAY_OF_MONTH, calendario.get(Calendar.DAY_OF_MONTH) - 1);
                dataFilterIni = calendario.getTime();
                // Both bounds are the same date, yesterday.
                carregarDados(calendario.getTime(), calendario.getTime(), "", "");
                btnHoje.setBackgroundColor(Color.WHITE);
                btnUlt7dias.setBackgroundColor(Color.WHITE);
                btnOntem.setBackgroundColor(Color.parseColor("#B0E0E6"));
                containerFilterData.setVisibility(View.GONE);
            }
        });

        btnUlt7dias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ULT3DIAS is the kind stored for this seven-day button; printing uses it to write
                // the period as a start-to-today range.
                tipoFiltro = FiltroTransacoes.ULT3DIAS;
                txtHInicial.setText("");
                txtHFinal.setText("");
                Calendar calendario = Calendar.getInstance();
                // The same lenient rollover applies: on the 3rd, 3 - 7 = -4 lands on the 27th when
                // the previous month has 31 days.
                calendario.set(Calendar.DAY_OF_MONTH, calendario.get(Calendar.DAY_OF_MONTH) - 7);
                dataFilterIni = calendario.getTime();
                // The range runs from seven days back to now.
                carregarDados(calendario.getTime(), new Date(), "", "");
                btnHoje.setBackgroundColor(Color.WHITE);
                btnOntem.setBackgroundColor(Color.WHITE);
                btnUlt7dias.setBackgroundColor(Color.parseColor("#B0E0E6"));
                containerFilterData.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Loads the total and the rows for the given dates and hour texts with two separate DAO
     * queries, then shows either the list or the empty container. The adapter is built once, on
     * the first non-empty result, and later non-empty results reuse it by replacing its list and
     * bounds. An empty result only swaps visibility and leaves the adapter's previous rows in
     * place.
     */
    public void carregarDados(Date datai, Date dataf, String hInicial, String hFinal) {

        // The displayed total comes from its own query, not from summing vendaList.
        double totalPix = vendaDAO.getTotVendaEfetivada(datai, dataf, hInicial, hFinal);
        txvTotal.setText("Total: R$ " + Util.FormatFloat(totalPix));


        vendaList = vendaDAO.getVendaEfetivada(datai, dataf, hInicial, hFinal);
        if (vendaList.isEmpty()) {
            containerEmpty.setVisibility(View.VISIBLE);
            listViewExtratoPix.setVisibility(View.GONE);
        } else {

            // First non-empty load: the adapter is created and given the query bounds before it is
            // attached to the list view.
            if (adapter == null) {
                adapter = new ExtratoPixAdapter(ExtratoPixActivity.this, vendaList);

                LayoutInflater inflater = getLayoutInflater();
                View empty = inflater.inflate(R.layout.empty_transactions, null);


                adapter.setDatai(datai);
                adapter.setDataf(dataf);
                adapter.sethInicial(hInicial);
                adapter.sethFinal(hFinal);


                listViewExtratoPix.setAdapter(adapter);
                listViewExtratoPix.setEmptyView(empty);
            } else {

                adapter.setDatai(datai);
                adapter.setDataf(dataf);
                adapter.sethInicial(hInicial);
                adapter.sethFinal(hFinal);


                adapter.setVendaList(vendaList);
                adapter.notifyDataSetChanged();
            }

            // Visibility is reset here because a previous empty result may have hidden the list.
            listViewExtratoPix.setVisibility(View.VISIBLE);
            containerEmpty.setVisibility(View.GONE);

        }


    }


    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate, which the filter handlers use until the activity
        // ends.
        dbSQLite.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_transacoes, menu);

        return true;
    }

    /**
     * Handles the print menu item by formatting the current vendaList as a statement. Only rows
     * whose getPago() equals "pago" are printed, each with its date, hour and total minus
     * discount, and the closing total sums those same rows. Up to three printer paths are tried in
     * order, each guarded by the imprimiu flag. Only a failure on the last, Alvonia, path is
     * reported to the user.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String xPago = "pago", xTotal = " ";
        // Sum of the printed rows only; each fallback path resets it because a failed earlier
        // attempt may already have added to it.
        double total = 0;
        NumberFormat formatter;
        // Set true only at the end of a printer path that ran without an exception; later paths
        // run only while it is false.
        boolean imprimiu = false;

        if (item.getItemId() == R.id.menu_imprimir_transacao) {
            // With nothing loaded, the user gets a message and nothing is sent to any printer.
            if (vendaList.isEmpty()) {
                Util.Mensagem(ExtratoPixActivity.this, "Imprimir extrato", "Nenhuma informação encontrada",
                        TIPO_MENSAGEM.INFORMATION, null);
                return true;
            } else {
                // The TecToy printer is tried first. Any exception leaves imprimiu false, and the
                // whole statement is then printed on the Alvonia printer, even if some lines
                // already went out.
                try {
                    // Each title is placed between a pair of Util control strings, with one turned
                    // on before the text and off after it.
                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO
                            + Util.TECTOY_STR_LIGA_CENTRO + "Transacoes PIX\n"
                            + Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO);

                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO
                            + Util.TECTOY_STR_LIGA_CENTRO + repositorio.getConfig().getEmpName() + "\n"
                            + Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO);

                    // A default-locale number format fixed to two decimals, so 150 prints as
                    // 150,00 or 150.00 depending on the device locale.
                    formatter = NumberFormat.getNumberInstance();
                    formatter.setMinimumFractionDigits(2);
                    formatter.setMaximumFractionDigits(2);
                    // "H:mm" has no leading zero on the hour, e.g. 9:05.
                    SimpleDateFormat datef = new SimpleDateFormat("dd/MM/yyyy"), horaf = new SimpleDateFormat("H:mm");

                    String xPeriodo = "";


                    // HOJE prints one date plus an optional hours line, ONTEM prints one date, and
                    // ULT3DIAS prints a range from dataFilterIni to today.
                    switch (tipoFiltro) {
                        case HOJE:
                            xPeriodo = datef.format(dataFilterIni);
                            // The hours line is left out when the start text holds no more than
                            // ":" and blanks, as the query then applied no hour filter.
                            if (txtHInicial.getText().toString() != null && !"".equals(txtHInicial.getText().toString().replace(":", "").trim())){
                                xPeriodo += "\nHoras: " + txtHInicial.getText().toString() +
                                        " - " + txtHFinal.getText().toString();
                            }
                            break;
                        case ONTEM:
                            xPeriodo = datef.format(dataFilterIni);

                            break;
                        case ULT3DIAS:
                            xPeriodo = datef.format(dataFilterIni) + " - " + datef.format(new Date());

                            break;
                    }

                    repositorio.getTecToy().imprimir("Periodo: " + xPeriodo + "\n");
                    // The issue date and time are taken at print time, not from the filter.
                    repositorio.getTecToy().imprimir("Emissao: " + datef.format(new Date()) + "        " +
                            horaf.format(new Date()) + "\n");
                    repositorio.getTecToy().imprimir("--------------------------------\n");

                    for (Venda venda : vendaList) {
                        // Rows not marked "pago" are skipped and left out of the total.
                        if (xPago.equals(venda.getPago())) {
                            repositorio.getTecToy().imprimir("Data: " + datef.format(venda.getData()) +
                                    "           " + horaf.format(venda.getHoras()) + "\n");

                            xTotal = " ";
                            // Right-aligns the amount in 22 columns after the 10-character "Valor:
                            // " label, giving a 32-character line. For example, "150,00" (6 chars)
                            // gets 16 spaces. A formatted amount over 22 chars makes repeat throw,
                            // which sends printing to the Alvonia path.
                            xTotal = xTotal.repeat(22 - formatter.format(venda.getTotal() - venda.getVlDesconto()).trim().length()) +
                                    formatter.format(venda.getTotal() - venda.getVlDesconto());
                            repositorio.getTecToy().imprimir("Valor:    " + xTotal + "\n");
                            repositorio.getTecToy().imprimir("--------------------------------\n");
                            // Accumulates the same net amount that was printed, so the total
                            // matches the listed lines.
                            total += venda.getTotal() - venda.getVlDesconto();
                        }
                    }

                    xTotal = " ";
                    // The same 22-column right alignment follows the 10-character "TOTAL =>  "
                    // label; e.g. a total of 1.234,50 (8 chars) gets 14 spaces.
                    xTotal = xTotal.repeat(22 - formatter.format(total).trim().length()) + formatter.format(total);
                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + "TOTAL =>  " + xTotal + Util.TECTOY_STR_DESLIGA_NEGRITO);
                    repositorio.getTecToy().imprimir("   \n");
                    repositorio.getTecToy().imprimir("   \n");
                    repositorio.getTecToy().imprimir("   \n");
                    // Reached only if every TecToy call above returned without throwing.
                    imprimiu = true;
                } catch (Exception e) {

                }

                // Se a impressora TecToy falhar num GPOS700, imprime na impressora dele
                if (!imprimiu && serviceGPos700 != null) {
                    try {
                        // GPOS700 path: used only when the TecToy attempt threw and the
                        // model-specific service exists.
                        IPRNTR impressora = serviceGPos700.getPrinter();
                        formatter = NumberFormat.getNumberInstance();
                        formatter.setMinimumFractionDigits(2);
                        formatter.setMaximumFractionDigits(2);
                        SimpleDateFormat datef = new SimpleDateFormat("dd/MM/yyyy"), horaf = new SimpleDateFormat("H:mm");
                        // Gives the same period text as the TecToy switch, built with ifs: one
                        // date, plus an hours line for HOJE when the start text has more than ":"
                        // and blanks, or plus today's date for ULT3DIAS.
                        String xPeriodo = datef.format(dataFilterIni);
                        if (tipoFiltro == FiltroTransacoes.HOJE && !"".equals(txtHInicial.getText().toString().replace(":", "").trim()))
                            xPeriodo += "\nHoras: " + txtHInicial.getText().toString() + " - " + txtHFinal.getText().toString();
                        if (tipoFiltro == FiltroTransacoes.ULT3DIAS)
                            xPeriodo += " - " + datef.format(new Date());

                        // Title lines differ from body lines in alignment, the first boolean flag
                        // and, for the first title, the size value; the other layout arguments are
                        // the same in every call.
                        tPRNTR.DrawString(this, impressora, "CENTER", 10, 10, "NORMAL", true, false, false, 18, "Transacoes PIX\n");
                        tPRNTR.DrawString(this, impressora, "CENTER", 10, 10, "NORMAL", true, false, false, 14, repositorio.getConfig().getEmpName() + "\n");
                        tPRNTR.DrawString(this, impressora, "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Periodo: " + xPeriodo + "\n");
                        tPRNTR.DrawString(this, impressora, "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Emissao: " + datef.format(new Date()) + "        " +
                                horaf.format(new Date()) + "\n");
                        tPRNTR.DrawString(this, impressora, "LEFT", 10, 10, "NORMAL", false, false, false, 14, "--------------------------------\n");
                        // Reset because the failed TecToy attempt may already have added some
                        // rows.
                        total = 0;
                        for (Venda venda : vendaList) {
                            if (xPago.equals(venda.getPago())) {
                                tPRNTR.DrawString(this, impressora, "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Data: " + datef.format(venda.getData()) +
                                        "           " + horaf.format(venda.getHoras()) + "\n");
                                xTotal = " ".repeat(22 - formatter.format(venda.getTotal() - venda.getVlDesconto()).trim().length()) +
                                        formatter.format(venda.getTotal() - venda.getVlDesconto());
                                tPRNTR.DrawString(this, impressora, "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Valor:    " + xTotal + "\n");
                                tPRNTR.DrawString(this, impressora, "LEFT", 10, 10, "NORMAL", false, false, false, 14, "--------------------------------\n");
                                total += venda.getTotal() - venda.getVlDesconto();
                            }
                        }
                        xTotal = " ".repeat(22 - formatter.format(total).trim().length()) + formatter.format(total);
                        // The total line uses the same flag as the titles and carries its trailing
                        // blank lines in the same string.
                        tPRNTR.DrawString(this, impressora, "LEFT", 10, 10, "NORMAL", true, false, false, 14, "TOTAL =>  " + xTotal + "\n\n\n\n");
                        imprimiu = true;
                    } catch (Exception e) {

                    }
                }

                // Se a impressora TecToy falhar, imprime na impressora Alvonia
                if (!imprimiu){
                    try {
                        // Alvonia path: runs when no earlier path set imprimiu, including when
                        // serviceGPos700 is null.
                        alvoniaService.IniciarImpressao();
                        // Font settings are put into the service's shared Bundle and then applied
                        // with setFont; the header uses one size, format and align style, and the
                        // body switches below.
                        alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                        alvoniaService.getBundle().putInt("size", 28);
                        alvoniaService.getBundle().putInt("format", 1);
                        alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());

                        alvoniaService.getmPrinter().setAlignStyle(2);
                        alvoniaService.getmPrinter().printStr("Transacoes PIX\n");

                        alvoniaService.getmPrinter().printStr(repositorio.getConfig().getEmpName() + "\n");

                        formatter = NumberFormat.getNumberInstance();
                        formatter.setMinimumFractionDigits(2);
                        formatter.setMaximumFractionDigits(2);
                        SimpleDateFormat datef = new SimpleDateFormat("dd/MM/yyyy"), horaf = new SimpleDateFormat("H:mm");

                        String xPeriodo = "";


                        switch (tipoFiltro) {
                            case HOJE:
                                xPeriodo = datef.format(dataFilterIni);
                                if (txtHInicial.getText().toString() != null && !"".equals(txtHInicial.getText().toString().replace(":", "").trim())){
                                    xPeriodo += "\nHoras: " + txtHInicial.getText().toString() +
                                            " - " + txtHFinal.getText().toString();
                                }
                                break;
                            case ONTEM:
                                xPeriodo = datef.format(dataFilterIni);

                                break;
                            case ULT3DIAS:
                                xPeriodo = datef.format(dataFilterIni) + " - " + datef.format(new Date());

                                break;
                        }

                        // Body settings use a smaller size value, format 0 and a different align
                        // style, applied before the period and row lines.
                        alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                        alvoniaService.getBundle().putInt("size", 22);
                        alvoniaService.getBundle().putInt("format", 0);
                        alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                        alvoniaService.getmPrinter().setAlignStyle(1);

                        alvoniaService.getmPrinter().printStr("Periodo: " + xPeriodo + "\n");
                        alvoniaService.getmPrinter().printStr("Emissao: " + datef.format(new Date()) + "        " +
                                horaf.format(new Date()) + "\n");
                        alvoniaService.getmPrinter().printStr("--------------------------------\n");

                        // Reset for the same reason as in the GPOS700 path.
                        total = 0;
                        for (Venda venda : vendaList) {
                            if (xPago.equals(venda.getPago())) {
                                alvoniaService.getmPrinter().printStr("Data: " + datef.format(venda.getData()) +
                                        "           " + horaf.format(venda.getHoras()) + "\n");

                                xTotal = " ";
                                xTotal = xTotal.repeat(22 - formatter.format(venda.getTotal() - venda.getVlDesconto()).trim().length()) +
                                        formatter.format(venda.getTotal() - venda.getVlDesconto());
                                alvoniaService.getmPrinter().printStr("Valor:    " + xTotal + "\n");
                                alvoniaService.getmPrinter().printStr("--------------------------------\n");
                                total += venda.getTotal() - venda.getVlDesconto();
                            }
                        }

                        xTotal = " ";
                        xTotal = xTotal.repeat(22 - formatter.format(total).trim().length()) + formatter.format(total);
                        // Switches back to format 1 for the total line; size stays at the body
                        // value because it is not put again.
                        alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                        alvoniaService.getBundle().putInt("format", 1);
                        alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                        alvoniaService.getmPrinter().printStr("TOTAL =>  " + xTotal );
                        alvoniaService.getmPrinter().printStr("   \n");
                        alvoniaService.getmPrinter().printStr("   \n");
                        alvoniaService.getmPrinter().printStr("   \n");
                        // print() is called once, after every printStr call.
                        alvoniaService.getmPrinter().print();
                    } catch (Exception e) {
                        // Only this last path reports its failure; exceptions in the two earlier
                        // paths are caught without a message.
                        Util.Mensagem(this, "Imprimir extrato", "Falha ao imprimir extrato " + e.getMessage(), TIPO_MENSAGEM.ERROR, null);
                    }

                }

            }

        }


        // Every item returns the superclass result, printed or not, except the empty-list case
        // that returned true.
        return super.onOptionsItemSelected(item);
    }
}
