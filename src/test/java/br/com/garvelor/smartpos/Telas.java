package br.com.garvelor.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bellevan.apiservice.PosServiceStandIn;
import com.sunmi.DeviceServices;
import com.sunmi.peripheral.printer.PrinterDevice;

import br.com.garvelor.smartpos.activitys.AbastecimentosActivity;
import br.com.garvelor.smartpos.activitys.ConfigActivity;
import br.com.garvelor.smartpos.activitys.FinalizaVendaActivity;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.util.Util;
import br.com.garvelor.smartpos.util.uzmibank.Uzmibank;
import gedi.WposServiceStandIn;

import java.io.File;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import servidores.ServidorPix;
import servidores.Servidores;

/**
 * What the app's tests share: the stand-ins started as on the device and the network (servers on
 * loopback, Sunmi/GPOS700/GPOS800 printers bound to their intents), the app started from its
 * launcher, a user's taps, typing and waits along the app's jobs, and what the screens, the
 * dialogs and the app's database then hold.
 */
public final class Telas {

    /** What each printer model's stand-in has printed. */
    public static PrinterDevice tectoy;
    public static WposServiceStandIn gpos700;
    public static PosServiceStandIn gpos800;

    private Telas() {
    }

    /** Starts the stand-in servers and installs the device stand-ins; call from @Before. */
    public static void iniciarStandIns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tectoy = DeviceServices.installPrinter(app);
        gpos700 = WposServiceStandIn.install(app);
        gpos800 = PosServiceStandIn.install(app);
        Servidores.start();
    }

    /** Intent of the launcher, as Android starts the app. */
    public static Intent inicio() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * First start of the app: it opens its settings screen, where a user types the station
     * stand-in's address, picks the printer model and saves; then the app is started again and
     * shows the station's nozzles.
     */
    public static PrincipalActivity configurar(Modelo_GPOS modelo) throws InterruptedException {
        PrincipalActivity primeira = Robolectric.buildActivity(PrincipalActivity.class, inicio()).setup().get();
        ConfigActivity config = abrir(primeira, ConfigActivity.class);
        digitar(config, R.id.txtEmpName, "Posto Teste");
        digitar(config, R.id.txtIP, Servidores.HOST);
        digitar(config, R.id.txtPorta, String.valueOf(Servidores.PORTA_TSM));
        digitar(config, R.id.txtTerminal, "1");
        ((Spinner) config.findViewById(R.id.spinnerModeloGPos)).setSelection(modelo.ordinal());
        config.findViewById(R.id.btnSalvar).performClick();

        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class, inicio()).setup().get();
        ListView bicos = principal.findViewById(R.id.listViewBicos);
        esperar(() -> bicos.getAdapter() != null && bicos.getAdapter().getCount() > 0);
        return principal;
    }

    /** Runs the main looper until the condition holds (answers of the stand-ins come async). */
    public static void esperar(BooleanSupplier pronto) throws InterruptedException {
        for (int i = 0; i < 400 && !pronto.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pronto.getAsBoolean());
    }

    /** The screen that the origin started next, created as Android would. */
    public static <T extends Activity> T abrir(Activity origem, Class<T> tela) {
        Intent intent = shadowOf(origem).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    /** The dialog shown last. */
    public static Dialog dialogo() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    public static void digitar(Object tela, int id, String texto) {
        ((EditText) vista(tela, id)).setText(texto);
    }

    /** The text that the screen, dialog or row shows in that view. */
    public static String texto(Object tela, int id) {
        return ((TextView) vista(tela, id)).getText().toString();
    }

    /** The text of that view on the list's row, as its adapter makes the row. */
    public static String texto(ListView lista, int linha, int id) {
        return texto(lista.getAdapter().getView(linha, null, lista), id);
    }

    private static View vista(Object tela, int id) {
        if (tela instanceof Activity) return ((Activity) tela).findViewById(id);
        if (tela instanceof Dialog) return ((Dialog) tela).findViewById(id);
        return ((View) tela).findViewById(id);
    }

    /** The list's row at that position, as the list lays it out. */
    public static View linha(ListView lista, int posicao) {
        shadowOf(lista).populateItems();
        return lista.getChildAt(posicao);
    }

    /** Taps the row's menu button (its id is the row's position) and picks the option of the menu that pops up. */
    public static void escolher(View linha, int posicao, int opcao) {
        linha.findViewById(posicao).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(opcao));
    }

    /** A pull to refresh on the layout, as a user's swipe starts it. */
    public static void atualizar(SwipeRefreshLayout swipe) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    /** The text of the dialog's message (Util.Mensagem, Util.Confirm), or "" when it shows none. */
    public static String mensagem(Dialog d) {
        TextView t = d == null ? null : d.findViewById(R.id.txvMensagem);
        return t == null ? "" : t.getText().toString();
    }

    /** The text of the message dialog shown last, or "" when the last dialog is no message. */
    public static String mensagem() {
        shadowOf(Looper.getMainLooper()).idle();
        return mensagem(ShadowDialog.getLatestDialog());
    }

    /** Answers "Sim" to the confirmation shown. */
    public static void sim() {
        ((AlertDialog) dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the app's last toast, or "" when there is none. */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        TextView v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.txvToastMessage);
        return v == null ? "" : v.getText().toString();
    }

    /** The main screen's options menu. */
    public static Dialog menu(PrincipalActivity principal) {
        principal.findViewById(R.id.btn_config).performClick();
        return dialogo();
    }

    /** The WinCash menu, from the button that shows once logged in. */
    public static Dialog menuCupom(PrincipalActivity principal) {
        principal.findViewById(R.id.btnCupomDesconto).performClick();
        return dialogo();
    }

    /** The manager logs in to WinCash from the options menu (the PIX gateway and scoring take its token). */
    public static PrincipalActivity login(PrincipalActivity principal) throws InterruptedException {
        menu(principal).findViewById(R.id.btnLogin123Bonus).performClick();
        logarGerente();
        esperar(() -> principal.findViewById(R.id.btnCupomDesconto).getVisibility() == View.VISIBLE);
        return principal;
    }

    /** Types the manager's e-mail and password in the WinCash login dialog shown and taps Logar. */
    public static Dialog logarGerente() {
        Dialog login = dialogo();
        digitar(login, R.id.txtLoginEmail, "gerente@posto.example");
        digitar(login, R.id.txtLoginPassword, "wincash123");
        login.findViewById(R.id.btnLogar).performClick();
        return login;
    }

    /** The fuellings of the nozzle at that position of the main screen, once listed. */
    public static AbastecimentosActivity abrirBico(PrincipalActivity principal, int posicao) throws InterruptedException {
        ((ListView) principal.findViewById(R.id.listViewBicos)).performItemClick(null, posicao, 0);
        AbastecimentosActivity tela = abrir(principal, AbastecimentosActivity.class);
        ListView lista = tela.findViewById(R.id.lstAbastecimentos);
        esperar(() -> lista.getAdapter() != null);
        return tela;
    }

    /** Taps the fuelling on that row: once the station frees it, the sale screen opens with it. */
    public static FinalizaVendaActivity vender(AbastecimentosActivity tela, int linha) throws InterruptedException {
        ((ListView) tela.findViewById(R.id.lstAbastecimentos)).performItemClick(null, linha, 0);
        esperar(() -> shadowOf(tela).peekNextStartedActivity() != null);
        return abrir(tela, FinalizaVendaActivity.class);
    }

    /** A PIX sale made on the sale screen (the first nozzle's newest fuelling, Pix) and left unpaid. */
    public static void vendaPix(PrincipalActivity principal) throws InterruptedException {
        vender(abrirBico(login(principal), 0), 0).findViewById(R.id.btnPix).performClick();
        dialogo();
    }

    /** A PIX sale stored through the app's VendaDAO, then moved to its day. */
    public static void venda(PrincipalActivity tela, int diasAtras, String hora, String txid, double total, double desconto, boolean pago) {
        VendaDAO dao = new VendaDAO(tela, null);
        Venda v = new Venda();
        dao.insert(v);
        v.setTxid(txid);
        v.setTotal(total);
        v.setVlDesconto(desconto);
        v.setHoras(Util.StrToTime(hora + ":00"));
        v.setPago(pago ? "pago" : null);
        dao.update(v);
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DATE, -diasAtras);
        executar("update vendas set DATA = ? where ID = ?", Util.FormatDateBD(dia.getTime()), v.getId());
    }

    /** A charge of that amount that the sale screen's gateway client asks, the manager logged in; its txid. */
    public static String cobranca(Activity tela, double valor) throws Exception {
        Uzmibank gateway = new Uzmibank(tela);
        gateway.GetToken(1);
        return gateway.SolicitaPix(valor, "").getAutenticacao();
    }

    /** The customer JOAO DA SILVA pays the PIX gateway's charge. */
    public static ServidorPix.Cobranca pagar(String txid) {
        ServidorPix.Cobranca cobranca = Servidores.pix.cobranca(txid);
        cobranca.pago = true;
        cobranca.pagador = "JOAO DA SILVA";
        cobranca.dataPagamento = "2024-05-02 10:20:30";
        return cobranca;
    }

    /** A PIX row's Consultar button (its id is the row's position). */
    public static View botaoConsultar(View linha) {
        return ((ViewGroup) linha).getChildAt(4);
    }

    /** Taps the PIX row's Consultar; the message that it shows. */
    public static String mensagemDaConsulta(View linha) throws InterruptedException {
        Util.dialogMessage = null;
        botaoConsultar(linha).performClick();
        esperar(() -> Util.dialogMessage != null);
        return mensagem(Util.dialogMessage);
    }

    /** The new-points dialog once it shows: its message; the dialog is closed. */
    public static String novaPontuacao() throws InterruptedException {
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txvNovaPontuacao) != null);
        Dialog pontos = ShadowDialog.getLatestDialog();
        String texto = texto(pontos, R.id.txvNovaPontuacao);
        pontos.findViewById(R.id.btnClose).performClick();
        return texto;
    }

    /** The external storage's Download folder, as a device has it, with the storage permission granted. */
    public static File download() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pasta = new File(Environment.getExternalStorageDirectory(), "Download");
        pasta.mkdirs();
        return pasta;
    }

    /** The app's database file. */
    public static File banco() {
        return RuntimeEnvironment.getApplication().getDatabasePath("smartpos.db");
    }

    private static SQLiteDatabase abrirBanco(File arquivo) {
        return SQLiteDatabase.openDatabase(arquivo.getPath(), null, 0);
    }

    public static void executar(String sql, Object... valores) {
        try (SQLiteDatabase db = abrirBanco(banco())) {
            db.execSQL(sql, valores);
        }
    }

    /** The first row that the query gives on the app's database, or null. */
    public static String[] linha(String sql) {
        return linha(banco(), sql);
    }

    /** The first row that the query gives on that database file, or null. */
    public static String[] linha(File arquivo, String sql) {
        try (SQLiteDatabase db = abrirBanco(arquivo); Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? valores(c) : null;
        }
    }

    /** Every row that the query gives, as "a|b;c|d;". */
    public static String consultar(String sql) {
        try (SQLiteDatabase db = abrirBanco(banco()); Cursor c = db.rawQuery(sql, null)) {
            StringBuilder linhas = new StringBuilder();
            while (c.moveToNext()) linhas.append(String.join("|", valores(c))).append(';');
            return linhas.toString();
        }
    }

    public static int contar(String tabela) {
        return Integer.parseInt(linha("select count(*) from " + tabela)[0]);
    }

    private static String[] valores(Cursor c) {
        String[] valores = new String[c.getColumnCount()];
        for (int i = 0; i < valores.length; i++) valores[i] = c.getString(i);
        return valores;
    }
}
