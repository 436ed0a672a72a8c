/*
 * Backs a list of fuel-dispensing records with one row each, and drives two flows per row from a
 * popup menu: recording a single payment method, or validating and then redeeming a voucher
 * against the record. Both flows first require a non-empty getToken123Bonus token and open an
 * AlertDialog. The chosen amounts are kept in the shared fields dinheiro, pix, cartaoCredito and
 * cartaoDebito, which the asynchronous Ion callbacks read later. Redemption runs in order:
 * validate the voucher, check that the record is released, redeem, print a receipt on the
 * configured device model, then post points, which stores a local sale and deletes the local
 * record. Dialog widgets are kept in fields because the callbacks and the print methods reach back
 * into them after the method that built the dialog has returned.
 */
package br.com.garvelor.smartpos.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.beans.Abastecimento;
import br.com.garvelor.smartpos.beans.Premio;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.VItem;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.AbastecimentoDAO;
import br.com.garvelor.smartpos.dao.VItemDAO;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.AlvoniaService;
import br.com.garvelor.smartpos.util.ModalLogin123Bonus;
import br.com.garvelor.smartpos.util.ToastMessage;
import br.com.garvelor.smartpos.util.Util;
import br.com.garvelor.smartpos.util.alvonia.AlvoniaPos700Service;
import br.com.garvelor.smartpos.util.alvonia.tPRNTR;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AbastecimentosAdapter extends BaseAdapter {

    /**
     * Must be an Activity whose Application is a Repositorio. The constructor, getView and several
     * callbacks cast it to reach the layout inflater, the base URLs and the configuration.
     */
    private Context contexto;
    /**
     * Backing list shown by the adapter. A successful payment edits the entry at the stored
     * position in place, and a successful redemption removes it by position.
     */
    private List<Abastecimento> abastecimentos;
    /**
     * Row date uses dd/MM/yyyy and row time uses HH:mm (next field). Both are set once in the
     * constructor and reused for every row.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat horaFormat;
    /**
     * Formats the row total with exactly two decimals, fixed in the constructor. No locale is
     * passed, so the separators follow the device default locale.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * These row views are reassigned on every getView call. After a refresh they point at the last
     * row bound, not at any particular record, so only getView should use them.
     */
    private TextView txvData;
    private TextView txvHoras;
    private TextView txvQtde;
    private TextView txvTotal;
    /**
     * Popup anchor of the row. Its view id is overwritten with the row position in getView.
     */
    private ImageButton menuAbastItem;

    /**
     * Application object cast once in the constructor. It supplies the configuration (device
     * model, points token), the unit id and the base URLs for every request.
     */
    private Repositorio repositorio;
    /**
     * Dialog of the payment flow. Its Cancel and Confirm buttons dismiss it, and so does the OK of
     * the success message in EnviaPagamento.
     */
    private AlertDialog modalInfoPagamento;
    /**
     * Kept as a field so EnviaPagamento can grey it out while the request is in flight and restore
     * it when the callback runs.
     */
    private Button btnConfirmarPagto;
    /**
     * One amount per payment method. Every method button sets its own amount and zeroes the other
     * three, so at most one is non-zero after a click. Each dialog clears them when it opens.
     */
    private double dinheiro;
    private double pix;
    private double cartaoCredito;
    private double cartaoDebito;

    private TextView txvPagamento;
    /**
     * Created lazily by EnviaPagamento and replaced on each successful redemption.
     * EnviarPontuacaoCupomDesconto calls getIdentified, updateTxid and deleteByControle on it, so
     * it must be set before points are posted.
     */
    private AbastecimentoDAO abastecimentoDAO;
    private TextView txvCupomResgatado;
    /**
     * Dialog of the voucher flow. Its Cancel button, a successful redemption and the points
     * callback dismiss it.
     */
    private AlertDialog modalValidarVouncher;
    private TextView txvDescPremio;
    private TextView txvValorPremio;
    private TextView txvValidadePremio;
    /**
     * This and the other voucher-dialog widgets below are fields, reassigned each time the dialog
     * opens. ValidarVouncherExecute and ResgatarVouncherExecute toggle them from their callbacks.
     */
    private ImageButton btnQrCode;
    private Button btnCancelar;
    private Button btnValidarVouncher;
    private TextView txvValorRestante;

    private TextView txvValorProduto;

    private TextView txvDescontoCombustivel;
    private ImageView imagePremio;
    private LinearLayout containerVouncher;
    /**
     * Voucher built from the last successful validation. It stays null until the first one, which
     * is what the method buttons of the voucher dialog check. The receipts, the release check and
     * point posting read it after redemption.
     */
    private Premio premio;
    /**
     * Fixed voucher value in money, taken from the validation reply's valor. It is zeroed when the
     * voucher dialog opens and, for a voucher without a per-litre rate, subtracted from the total
     * when a payment method is picked.
     */
    private double valDescontoVoucher;
    /**
     * Money discount for a per-litre voucher, computed as volume × rate. Example: 40 L × 0.10 =
     * 4.00. It is reset to 0 each time the voucher dialog opens.
     */
    private double valorDescontoCombustivel=0;
    /**
     * Voucher code entry. It is read for validation and for the release check, and printed on
     * every receipt. pegarQrCode writes scanned codes into it.
     */
    private TextView txtCodVouncher;


    /**
     * Opened writable in EnviarPontuacaoCupomDesconto and handed to the two sale DAOs created
     * there.
     */
    private SQLiteDatabase dbSQLite;
    private ConexaoDb conexaoDb;
    private VendaDAO vendaDAO;
    private VItemDAO vItemDAO;
    /**
     * Consumer name from the last points reply that carried a non-empty consumidor. If a later
     * reply lacks one, this field keeps its previous value, and that value is written to the sale
     * and shown in the points dialog.
     */
    private String nomeConsumidor;
    /**
     * Quantity formatter with exactly three decimals. Example: 40.5 litres shows as 40.500, with
     * the separator of the default locale.
     */
    private NumberFormat numberFormat3Digitos= NumberFormat.getNumberInstance();



    /**
     * Supplied by the host, so the scan result is delivered through the host's registration. This
     * adapter only launches it with QR options.
     */
    private ActivityResultLauncher<ScanOptions> barcodeLauncher;

    /**
     * Created only when the configured model is ALVONIA_GPOS_700 at construction. Only the print
     * branches for that same model use it.
     */
    private AlvoniaPos700Service serviceGPos700;

    /**
     * Created only when the configured model is ALVONIA_GPOS_800 at construction. Only that
     * model's print branches use it.
     */
    private AlvoniaService alvoniaService;


    /**
     * Reads the device model once, so the matching print service exists only for the model
     * configured when the adapter is built. A later configuration change needs a new adapter.
     */
    public AbastecimentosAdapter(ActivityResultLauncher<ScanOptions> barcodeLauncher,Context contexto, List<Abastecimento> abastecimentos) {
        this.contexto = contexto;
        this.abastecimentos = abastecimentos;
         // The cast fails at once if contexto is not an Activity or its Application is not a
         // Repositorio.
         repositorio  = (Repositorio)((Activity)contexto).getApplication();
         dateFormat = new SimpleDateFormat("dd/MM/yyyy");
         horaFormat = new SimpleDateFormat("HH:mm");
         numberFormat.setMaximumFractionDigits(2);
         numberFormat.setMinimumFractionDigits(2);
         if(repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700 ){
             serviceGPos700= new AlvoniaPos700Service(contexto);
         }
        if(repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800 ){
            alvoniaService= new AlvoniaService(contexto);
        }
         this.barcodeLauncher=barcodeLauncher;
         // Three decimals for the volume column, while numberFormat above keeps the money column
         // at two.
         numberFormat3Digitos.setMaximumFractionDigits(3);
         numberFormat3Digitos.setMinimumFractionDigits(3);
    }

    @Override
    public int getCount() {
        // Count tracks the live list, so removals during redemption take effect after
        // notifyDataSetChanged.
        return abastecimentos.size();
    }

    @Override
    public Object getItem(int i) {
        return abastecimentos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id; records expose no stable id here.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Final so the menu listeners can capture the record bound to this row.
        final Abastecimento abastecimento = abastecimentos.get(i);

        // Inflates a new row layout on every call with no parent, then rebinds the shared row-view
        // fields to it.
        view = ((Activity)contexto).getLayoutInflater().inflate(R.layout.model_abastecimento, null);
        txvData = (TextView) view.findViewById(R.id.txvData);
        txvHoras = (TextView) view.findViewById(R.id.txvHora);
        txvQtde = (TextView) view.findViewById(R.id.txvQtde);
        txvTotal = (TextView) view.findViewById(R.id.txvTotal);
        txvPagamento = (TextView) view.findViewById(R.id.txvPagamento);
        txvCupomResgatado = (TextView) view.findViewById(R.id.txvCupomResgatado);
        menuAbastItem = (ImageButton) view.findViewById(R.id.menu_abast_item);

        // A focusable button inside a ListView row stops the row from receiving item clicks.
        // Turning focus off keeps both the row and the menu button clickable.
        menuAbastItem.setFocusable(false);
        menuAbastItem.setFocusableInTouchMode(false);
        // The view id is replaced by the position so the click listener can read it back. Any code
        // that looks this view up by R.id.menu_abast_item after this line will not find it.
        menuAbastItem.setId(i);

        // The label shows one method only. The checks run in the order cash, Pix, credit, debit,
        // and the last non-zero one wins. Example: cash 0, Pix 0, credit 250.00, debit 0 gives
        // CARTÃO DE CRÉDITO.
        if ((abastecimento.getVlDinheiro() + abastecimento.getVlPix() + abastecimento.getVlCredito() + abastecimento.getVlDebito()) > 0) {
            if (abastecimento.getVlDinheiro() > 0) {
                txvPagamento.setText("DINHEIRO");
            }
            if (abastecimento.getVlPix() > 0) {
                txvPagamento.setText("PIX");
            }
            if (abastecimento.getVlCredito() > 0) {
                txvPagamento.setText("CARTÃO DE CRÉDITO");
            }
            if (abastecimento.getVlDebito() > 0) {
                txvPagamento.setText("CARTÃO DE DÉBITO");
            }

        } else {
            // No payment recorded, so the label is blank, and the payment menu entry will still
            // open its dialog for this record.
            txvPagamento.setText("");
        }

        menuAbastItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored on the clicked button, so it opens next to the row whose
                // position the button id holds.
                PopupMenu popupMenu = new PopupMenu(contexto, view);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                // the button id holds the list position
                int pos = view.getId();
                // The menu is inflated and shown before the listener is attached. That is enough,
                // because item clicks can only arrive after the popup is on screen.
                menuInflater.inflate(R.menu.menu_abast_item, popupMenu.getMenu());
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        // Payment entry. It needs the points token, and it refuses when any of the
                        // four amounts is already above zero.
                        if (menuItem.getItemId() == R.id.menu_info_pagamento) {
                            // Null, empty and "" all count as not connected. Any of them sends the
                            // user to the login modal instead of the payment dialog.
                            if ((repositorio.getConfig().getToken123Bonus() == null) || (repositorio.getConfig().getToken123Bonus().isEmpty()) || ("".equals(repositorio.getConfig().getToken123Bonus()))) {
                                Util.Mensagem(contexto, "Atenção", "Sistema não conectado à plataforma de pontuação", TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The login modal opens only after the user acknowledges
                                        // the message. The menu action itself ends without opening
                                        // a dialog.
                                        ModalLogin123Bonus modalLogin123Bonus = new ModalLogin123Bonus(contexto);
                                        modalLogin123Bonus.Open();
                                    }
                                });
                                return true;
                            }

                            // The four stored amounts are summed, so any earlier payment on this
                            // record, of whatever method, blocks a second one.
                            if ((abastecimento.getVlDinheiro() + abastecimento.getVlDebito() + abastecimento.getVlCredito() + abastecimento.getVlPix()) > 0) {
                                Util.Mensagem(contexto, "Atenção", "Pagamento já informado", TIPO_MENSAGEM.INFORMATION, null);
                                return true;
                            }{
                                // Passes the captured position so EnviaPagamento can update the
                                // list entry at the same index.
                                AbrirModalInfoPagamento(abastecimento, pos);
                            }
                        }

                        // Voucher entry. It has the same token check but no paid check;
                        // AbrirModalValidarVouncher stops only on records already redeemed.
                        if (menuItem.getItemId() == R.id.menu_resgata_cupom) {
                            if ((repositorio.getConfig().getToken123Bonus() == null) || (repositorio.getConfig().getToken123Bonus().isEmpty()) || ("".equals(repositorio.getConfig().getToken123Bonus()))) {
                                Util.Mensagem(contexto, "Atenção", "Sistema não conectado à plataforma de pontuação", TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ModalLogin123Bonus modalLogin123Bonus = new ModalLogin123Bonus(contexto);
                                        modalLogin123Bonus.Open();
                                    }
                                });
                                return true;
                            }
                            AbrirModalValidarVouncher(abastecimento, pos);
                        }

                        // Every menu item is reported as handled, including ones that match
                        // neither branch.
                        return true;
                    }
                });
            }
        });

        // Date and time come from two separate getters on the record and are formatted with the
        // patterns set in the constructor.
        txvData.setText(dateFormat.format(abastecimento.getData()));
        txvHoras.setText(horaFormat.format(abastecimento.getHoras()));

        // Quantity with three decimals. Example: 40.5 shows as 40.500, or 40,500 where the default
        // locale uses a comma.
        txvQtde.setText(numberFormat3Digitos.format(abastecimento.getQtde()));
        // Total with two decimals after a fixed R$ prefix. Example: 250 shows as R$ 250.00, or R$
        // 250,00 under a comma locale.
        txvTotal.setText("R$ " + numberFormat.format(abastecimento.getTotal()));

        // The redeemed badge is shown or hidden on every bind, because each call starts from a
        // freshly inflated layout.
        if (abastecimento.isResgatado()) {
            txvCupomResgatado.setVisibility(View.VISIBLE);
        } else {
            txvCupomResgatado.setVisibility(View.GONE);
        }

        return view;
    }


    /**
     * Opens the payment dialog. The user picks one method, which sets that method's amount to the
     * full record total, and Confirm sends it through EnviaPagamento.
     */
    private void AbrirModalInfoPagamento(final Abastecimento abastecimento, final int pos) {
        // Redeemed records are refused here as well, even though the menu already blocks records
        // with a payment.
        if (abastecimento.isResgatado()) {
            Util.Mensagem(contexto, "Resgatar cupom", "Cupom já resgatado", TIPO_MENSAGEM.INFORMATION, null);
            return;
        }
        // Clears any amount left by a previous dialog, so Confirm without a method click sends 0
        // with id 0.
        dinheiro = pix = cartaoCredito = cartaoDebito = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        // Reuses the points-login header layout with its own icon and caption as the dialog title.
        View viewHeader = LayoutInflater.from(contexto).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(viewHeader);
        final TextView txvLabelHeader = (TextView) viewHeader.findViewById(R.id.txvLabelHeader);
        ImageView imgHeader = (ImageView) viewHeader.findViewById(R.id.imgLogin123Bonus);
        imgHeader.setImageResource(R.drawable.ic_financeiro);
        txvLabelHeader.setText("Informar pagamento");


        View viewInfoPagamento = LayoutInflater.from(contexto).inflate(R.layout.model_info_pagamento, null);

        btnConfirmarPagto = (Button)viewInfoPagamento.findViewById(R.id.btnConfirmarPagto);
        Button btnCancelar = (Button)viewInfoPagamento.findViewById(R.id.btnCancelar);
        TextView txvValorAbast = (TextView)viewInfoPagamento.findViewById(R.id.txvValorAbast);
        // Shows the full record total. Every method button in this dialog charges exactly this
        // value, with no discount.
        txvValorAbast.setText("Valor: R$ "+ Util.FormatFloat(abastecimento.getTotal()));

        final Button btnCartaoCredito = (Button)viewInfoPagamento.findViewById(R.id.btnCartaoCredito);
        final Button btnPix = (Button)viewInfoPagamento.findViewById(R.id.btnPix);
        final Button btnCartaoDebito = (Button)viewInfoPagamento.findViewById(R.id.btnCartaoDebito);
        final Button btnDinheiro = (Button)viewInfoPagamento.findViewById(R.id.btnDinheiro);


        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalInfoPagamento.dismiss();
            }
        });

        // Maps the one non-zero amount to its method id: cash 1, credit 2, debit 3, Pix 5.
        // Example: after Pix is clicked on a 250.00 record, valor is 250.00 and idPagamento is 5.
        btnConfirmarPagto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                double valor=0;
                int idPagamento=0;

                // The checks run cash, Pix, debit, credit, and a later match overwrites an earlier
                // one. Because every method button zeroes the other three, at most one of them
                // matches.
                if(dinheiro>0){
                   valor =dinheiro;
                   idPagamento=1;
                }

                if(pix>0){
                    valor =pix;
                    idPagamento=5;
                }

                if(cartaoDebito>0){
                    valor =cartaoDebito;
                    idPagamento=3;
                }

                if(cartaoCredito>0){
                    valor =cartaoCredito;
                    idPagamento=2;
                }

                // The request is sent and the dialog is closed at once. The callback still
                // re-enables this button and shows the result in a separate message.
                EnviaPagamento(abastecimento,valor,idPagamento,pos);
                modalInfoPagamento.dismiss();

            }
        });

        // Non-cancelable, so Back or a tap outside does not close it; only Cancel, Confirm or the
        // success message's OK do.
        builder.setView(viewInfoPagamento);
        builder.setCancelable(false);



        // Selects credit for the full total and zeroes the other three amounts. The button is
        // enlarged and darkened while the others return to normal size and white text.
        btnCartaoCredito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pix =0;
                // No discount applies in this dialog, so the amount is always the whole record
                // total.
                cartaoCredito = abastecimento.getTotal();
                cartaoDebito =0;
                dinheiro = 0;

                btnCartaoCredito.setScaleX(1.2f);
                btnCartaoCredito.setScaleY(1.2f);
                // Context.getColor(int) exists only from API 23. On older devices only the scale
                // changes and the text keeps its color.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    btnCartaoCredito.setTextColor(contexto.getColor(R.color.bg_dark));
                }

                btnPix.setScaleX(1.0f);
                btnPix.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    btnPix.setTextColor(contexto.getColor(R.color.white));
                }

                btnDinheiro.setScaleX(1.0f);
                btnDinheiro.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnDinheiro.setTextColor(contexto.getColor(R.color.white));
                }

                btnCartaoDebito.setScaleX(1.0f);
                btnCartaoDebito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoDebito.setTextColor(contexto.getColor(R.color.white));
                }

            }
        });


        // Selects Pix for the full total; the other three amounts are zeroed and the other buttons
        // are reset the same way as in the credit handler.
        btnPix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pix =abastecimento.getTotal();
                cartaoCredito=0;
                cartaoDebito=0;
                dinheiro=0;

                btnPix.setScaleX(1.2f);
                btnPix.setScaleY(1.2f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnPix.setTextColor(contexto.getColor(R.color.bg_dark));
                }

                btnCartaoCredito.setScaleX(1.0f);
                btnCartaoCredito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoCredito.setTextColor(contexto.getColor(R.color.white));
                }

                btnDinheiro.setScaleX(1.0f);
                btnDinheiro.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnDinheiro.setTextColor(contexto.getColor(R.color.white));
                }

                btnCartaoDebito.setScaleX(1.0f);
                btnCartaoDebito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoDebito.setTextColor(contexto.getColor(R.color.white));
                }

            }
        });

        // Selects debit for the full total and resets the other three methods and their buttons.
        btnCartaoDebito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pix =0;
                cartaoCredito =0;
                cartaoDebito =abastecimento.getTotal();
                dinheiro = 0;

                btnCartaoDebito.setScaleX(1.2f);
                btnCartaoDebito.setScaleY(1.2f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoDebito.setTextColor(contexto.getColor(R.color.bg_dark));
                }

                btnCartaoCredito.setScaleX(1.0f);
                btnCartaoCredito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoCredito.setTextColor(contexto.getColor(R.color.white));
                }

                btnDinheiro.setScaleX(1.0f);
                btnDinheiro.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnDinheiro.setTextColor(contexto.getColor(R.color.white));
                }

                btnPix.setScaleX(1.0f);
                btnPix.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnPix.setTextColor(contexto.getColor(R.color.white));
                }

            }
        });

        // Selects cash for the full total and resets the other three methods and their buttons.
        btnDinheiro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pix =0;
                cartaoCredito =0;
                cartaoDebito =0;
                dinheiro = abastecimento.getTotal();

                btnDinheiro.setScaleX(1.2f);
                btnDinheiro.setScaleY(1.2f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnDinheiro.setTextColor(contexto.getColor(R.color.bg_dark));
                }

                btnCartaoCredito.setScaleX(1.0f);
                btnCartaoCredito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoCredito.setTextColor(contexto.getColor(R.color.white));
                }

                btnCartaoDebito.setScaleX(1.0f);
                btnCartaoDebito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoDebito.setTextColor(contexto.getColor(R.color.white));
                }

                btnPix.setScaleX(1.0f);
                btnPix.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnPix.setTextColor(contexto.getColor(R.color.white));
                }

            }
        });

        // The field is assigned before any button can be clicked, which the Cancel and Confirm
        // listeners rely on when they call dismiss on it.
        modalInfoPagamento = builder.create();
        modalInfoPagamento.show();

    }

    /**
     * Sends the chosen method and value for one record. On success it copies the current amount
     * fields into the record, saves it locally and refreshes the list.
     */
    private void EnviaPagamento(Abastecimento abastecimento, double valor, int idPagamento, int posicao) {

        // Greyed out and made unclickable until the reply arrives, so Confirm cannot send the same
        // payment twice.
        btnConfirmarPagto.setClickable(false);
        btnConfirmarPagto.setFocusable(false);
        btnConfirmarPagto.setAlpha(0.6f);

        // PUT to the API base plus /Supply/Payment, with the points token as authorization and a
        // 10 second timeout. Date, register number, nozzle, method id and value go as query
        // parameters.
        Ion.with(contexto)
                .load("PUT", ((Repositorio)((Activity) contexto).getApplication()).getBaseUrlApi() + "/Supply/Payment")
                .addHeader("authorization", repositorio.getConfig().getToken123Bonus())
                .setTimeout(10000)
                .addQuery("data", Util.FormatDateBD(abastecimento.getData()))
                .addQuery("num_registro", String.valueOf(abastecimento.getRegistro()))
                .addQuery("bico", String.valueOf(abastecimento.getBico()))
                .addQuery("id_pagamento", String.valueOf(idPagamento))
                .addQuery("valor", String.valueOf(valor))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        // The button is restored first, so every exit below, whether success or
                        // failure, leaves it usable again.
                        btnConfirmarPagto.setClickable(true);
                        btnConfirmarPagto.setFocusable(true);
                        btnConfirmarPagto.setAlpha(1.0f);

                        // A transport failure or an empty reply leaves the record unchanged, so
                        // the user can open the dialog again and retry.
                        if (e != null) {
                            new ToastMessage(contexto, "Falha ao enviar pagamento", "Atenção", Toast.LENGTH_SHORT, ((Activity)contexto).getResources().getDrawable(R.drawable.ic_danger)).show();
                            return;
                        }

                        if (result == null) {
                            new ToastMessage(contexto, "Falha ao enviar pagamento nenhuma informação retornada", "Atenção", Toast.LENGTH_SHORT, ((Activity)contexto).getResources().getDrawable(R.drawable.ic_danger)).show();
                            return;
                        }

                        // The server reports failure with error "1" and a msg text. Any other
                        // error value is taken as success.
                        if ("1".equals(result.get("error").getAsString())) {
                            Util.Mensagem(contexto, "Atenção", "Falha ao enviar pagamento " + result.get("msg").getAsString(), TIPO_MENSAGEM.ERROR, null);
                        } else {

                            // The stored amounts come from the fields as they stand when the reply
                            // arrives, not from the valor argument. Both the list entry and the
                            // captured record are updated.
                            abastecimentos.get(posicao).setVlDinheiro(dinheiro);
                            abastecimentos.get(posicao).setVlPix(pix);
                            abastecimentos.get(posicao).setVlCredito(cartaoCredito);
                            abastecimentos.get(posicao).setVlDebito(cartaoDebito);

                            abastecimento.setVlDinheiro(dinheiro);
                            abastecimento.setVlPix(pix);
                            abastecimento.setVlCredito(cartaoCredito);
                            abastecimento.setVlDebito(cartaoDebito);

                            // The DAO is created on the first successful payment and reused
                            // afterwards.
                            if (abastecimentoDAO == null) {
                                abastecimentoDAO = new AbastecimentoDAO(contexto);
                            }
                            // Persists the amounts, so the row keeps its payment label and the
                            // menu keeps refusing a second payment after a reload.
                            abastecimentoDAO.update(abastecimento);
                            // Rebinds the rows, so the payment label of this record now shows the
                            // chosen method.
                            notifyDataSetChanged();

                            Util.Mensagem(contexto, "Atenção", "Pagamento enviado com sucesso", TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    modalInfoPagamento.dismiss();
                                }
                            });

                        }

                    }
                });


    }

    /**
     * Opens the voucher dialog in two modes, chosen by the main button's label. While it reads
     * Validar it checks the code with the server. Once it reads Resgatar it checks that the
     * amounts balance, then starts the release check and redemption.
     */
    private void AbrirModalValidarVouncher(final Abastecimento abastecimento, final int posicao) {

        // A redeemed record cannot be opened again. This check uses the local flag only.
        if(abastecimento.isResgatado()){
            Util.Mensagem(contexto,"Resgatar cupom","Cupom já resgatado", TIPO_MENSAGEM.INFORMATION,null);
            return;
        }
        // Both discount fields and all four amounts are cleared, so a new validation starts from
        // zero.
        valDescontoVoucher=0;
        valorDescontoCombustivel=0;
        dinheiro = pix = cartaoCredito = cartaoDebito = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        View viewHeader = LayoutInflater.from(contexto).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(viewHeader);
        final TextView txvLabelHeader = (TextView) viewHeader.findViewById(R.id.txvLabelHeader);
        ImageView imgHeader = (ImageView) viewHeader.findViewById(R.id.imgLogin123Bonus);
        imgHeader.setImageResource(R.drawable.ic_icon_bico);
        txvLabelHeader.setText("Resgatar Cupom");

        Locale ptBR = new Locale("pt","BR");

        View viewValidarVouncher = LayoutInflater.from(contexto).inflate(R.layout.model_validar_vouncher, null);
        // The widgets are stored in fields because the validation and redemption callbacks and the
        // receipt printers use them after this method has returned.
        btnCancelar = (Button) viewValidarVouncher.findViewById(R.id.btnCancelar);
        btnQrCode = (ImageButton)viewValidarVouncher.findViewById(R.id.btnQrCode);
        btnValidarVouncher = (Button) viewValidarVouncher.findViewById(R.id.btnValidarVouncher);
        txtCodVouncher =  (TextView) viewValidarVouncher.findViewById(R.id.txtCodVouncher);
        txvDescPremio =  (TextView) viewValidarVouncher.findViewById(R.id.txvDescPremio);
        txvValorPremio = (TextView) viewValidarVouncher.findViewById(R.id.txvValorPremio);
        txvValidadePremio = (TextView) viewValidarVouncher.findViewById(R.id.txvValidadePremio);
        txvValorProduto = (TextView)viewValidarVouncher.findViewById(R.id.txvValorProduto);
        txvDescontoCombustivel = (TextView)viewValidarVouncher.findViewById(R.id.txvDescontoCombustivel);

        imagePremio = (ImageView) viewValidarVouncher.findViewById(R.id.imagePremio);
        containerVouncher = (LinearLayout) viewValidarVouncher.findViewById(R.id.containerVouncher);
        // Voucher details stay hidden until ValidarVouncherExecute succeeds and makes them
        // visible.
        containerVouncher.setVisibility(View.GONE);
        txvValorRestante =  (TextView) viewValidarVouncher.findViewById(R.id.txvValorRestante);
        final Button btnDinheiro = (Button) viewValidarVouncher.findViewById(R.id.btnDinheiro);
        final Button btnPix = (Button) viewValidarVouncher.findViewById(R.id.btnPix);
        final Button btnCartaoCredito = (Button) viewValidarVouncher.findViewById(R.id.btnCartaoCredito);
        final Button btnCartaoDebito = (Button) viewValidarVouncher.findViewById(R.id.btnCartaoDebito);



        // Cash for the amount left after the voucher. The other method buttons below follow the
        // same rule for their own method.
        btnDinheiro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Picking a method needs a validated voucher, because the amount due depends on
                // the voucher's discount.
                if(premio==null){
                    Util.Mensagem(contexto,"Atenção","Favor validar o Voucher antes de informar o pagamento", TIPO_MENSAGEM.INFORMATION,null);
                    return;
                }

                pix =0;
                cartaoCredito =0;
                cartaoDebito =0;

                // A per-litre rate takes the place of the fixed value. Example: total 250.00, 40 L
                // at 0.10 gives 250.00 − 4.00 = 246.00. Without a rate, a 20.00 voucher gives
                // 250.00 − 20.00 = 230.00.
                if(premio.getDescontoCombustivel()>0){
                    dinheiro =  abastecimento.getTotal()-Util.Arreondar(abastecimento.getQtde() * premio.getDescontoCombustivel());
                }else {
                    dinheiro = abastecimento.getTotal()-valDescontoVoucher;
                }

                btnDinheiro.setScaleX(1.2f);
                btnDinheiro.setScaleY(1.2f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnDinheiro.setTextColor(contexto.getColor(R.color.bg_dark));
                }

                btnPix.setScaleX(1.0f);
                btnPix.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnPix.setTextColor(contexto.getColor(R.color.white));
                }

                btnCartaoCredito.setScaleX(1.0f);
                btnCartaoCredito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoCredito.setTextColor(contexto.getColor(R.color.white));
                }

                btnCartaoDebito.setScaleX(1.0f);
                btnCartaoDebito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoDebito.setTextColor(contexto.getColor(R.color.white));
                }
            }

        });

        // Pix for the amount left after the voucher, computed as in the cash handler, with the
        // other three amounts zeroed.
        btnPix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(premio==null){
                    Util.Mensagem(contexto,"Atenção","Favor validar o Voucher antes de informar o pagamento", TIPO_MENSAGEM.INFORMATION,null);
                    return;
                }

                if(premio.getDescontoCombustivel()>0){
                    pix =abastecimento.getTotal()-Util.Arreondar(abastecimento.getQtde() * premio.getDescontoCombustivel());
                }else {
                    pix=abastecimento.getTotal()-valDescontoVoucher;
                }

                cartaoCredito=0;
                cartaoDebito=0;
                dinheiro=0;

                btnPix.setScaleX(1.2f);
                btnPix.setScaleY(1.2f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnPix.setTextColor(contexto.getColor(R.color.bg_dark));
                }

                btnDinheiro.setScaleX(1.0f);
                btnDinheiro.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnDinheiro.setTextColor(contexto.getColor(R.color.white));
                }

                btnCartaoCredito.setScaleX(1.0f);
                btnCartaoCredito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoCredito.setTextColor(contexto.getColor(R.color.white));
                }

                btnCartaoDebito.setScaleX(1.0f);
                btnCartaoDebito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoDebito.setTextColor(contexto.getColor(R.color.white));
                }

            }
        });

        // Credit for the amount left after the voucher, with the other three amounts zeroed.
        btnCartaoCredito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(premio==null){
                    Util.Mensagem(contexto,"Atenção","Favor validar o Voucher antes de informar o pagamento", TIPO_MENSAGEM.INFORMATION,null);
                    return;
                }

                pix =0;
                cartaoDebito =0;
                dinheiro = 0;

                if(premio.getDescontoCombustivel()>0){
                    cartaoCredito =abastecimento.getTotal()-Util.Arreondar(abastecimento.getQtde() * premio.getDescontoCombustivel());
                }else {
                    cartaoCredito=abastecimento.getTotal()-valDescontoVoucher;
                }


                btnCartaoCredito.setScaleX(1.2f);
                btnCartaoCredito.setScaleY(1.2f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoCredito.setTextColor(contexto.getColor(R.color.bg_dark));
                }

                btnDinheiro.setScaleX(1.0f);
                btnDinheiro.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnDinheiro.setTextColor(contexto.getColor(R.color.white));
                }

                btnPix.setScaleX(1.0f);
                btnPix.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnPix.setTextColor(contexto.getColor(R.color.white));
                }

                btnCartaoDebito.setScaleX(1.0f);
                btnCartaoDebito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoDebito.setTextColor(contexto.getColor(R.color.white));
                }

            }
        });

        // Debit for the amount left after the voucher. Cash is zeroed after the amount is set, and
        // the result is the same as zeroing it first.
        btnCartaoDebito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(premio==null){
                    Util.Mensagem(contexto,"Atenção","Favor validar o Voucher antes de informar o pagamento", TIPO_MENSAGEM.INFORMATION,null);
                    return;
                }

                pix =0;
                cartaoCredito =0;

                if(premio.getDescontoCombustivel()>0){
                    cartaoDebito =abastecimento.getTotal()-Util.Arreondar(abastecimento.getQtde() * premio.getDescontoCombustivel());
                }else{
                    cartaoDebito= abastecimento.getTotal()-valDescontoVoucher;
                }

                dinheiro = 0;

                btnCartaoDebito.setScaleX(1.2f);
                btnCartaoDebito.setScaleY(1.2f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoDebito.setTextColor(contexto.getColor(R.color.bg_dark));
                }

                btnCartaoCredito.setScaleX(1.0f);
                btnCartaoCredito.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnCartaoCredito.setTextColor(contexto.getColor(R.color.white));
                }

                btnDinheiro.setScaleX(1.0f);
                btnDinheiro.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnDinheiro.setTextColor(contexto.getColor(R.color.white));
                }

                btnPix.setScaleX(1.0f);
                btnPix.setScaleY(1.0f);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnPix.setTextColor(contexto.getColor(R.color.white));
                }

            }
        });


        // Starts the scanner through the host's launcher. Errors thrown by the launch are shown in
        // a message instead of closing the dialog.
        btnQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ScanOptions options = new ScanOptions();
                    options.setOrientationLocked( true );
                    // Limits decoding to QR codes and locks the orientation while the prompt tells
                    // the user where to aim.
                    options.setDesiredBarcodeFormats("QR_CODE");
                    options.setPrompt("Posicione seu QrCode na linha vermelha");
                    barcodeLauncher.launch(options);

                }catch (Exception ex){
                    Util.Mensagem(contexto,"Ler QrCode",ex.getMessage(), TIPO_MENSAGEM.ERROR,null);
                }
            }
        });

        // Closes without any request and without writing to the record. The amounts and voucher
        // fields stay in memory until the next open clears them.
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalValidarVouncher.dismiss();
            }
        });

        // The label decides the action. Validar runs the validation; any other label, in practice
        // Resgatar after a successful validation, asks for confirmation before redeeming.
        btnValidarVouncher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed before comparing, so stray spaces around the label do not change the
                // mode.
                if ("Validar".equals(btnValidarVouncher.getText().toString().trim())) {
                    ValidarVouncherExecute(abastecimento,txtCodVouncher.getText().toString());
                } else {
                    Util.Confirm(contexto, "Atenção", "Confirma o resgate do cupom de desconto?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Adds every payment amount to the fixed voucher value, so a fixed
                            // voucher balances when the chosen method covers the rest.
                            double apurado = Util.Arreondar(dinheiro+pix+cartaoCredito+cartaoDebito+valDescontoVoucher);

                            // Fixed voucher: 250.00 − (230.00 + 20.00) − 0 = 0 passes. Per-litre
                            // voucher: the check passes only when the voucher's valor is 0,
                            // because 250.00 − (246.00 + 0) − 4.00 = 0. With no method picked, the
                            // sum misses the payment and the check fails.
                            if(Util.Arreondar(abastecimento.getTotal() - apurado -valorDescontoCombustivel)!=0) {
                                Util.Mensagem(contexto,"Atenção", "Valor do pagamento não confere com o valor do abastecimento",TIPO_MENSAGEM.INFORMATION,null);
                                return;
                            }

                            // Only balanced amounts reach the release check, and only a released
                            // record goes on to redemption.
                            checkAbastLiberado(abastecimento,posicao);
                        }
                    });
                }
            }
        });

        builder.setView(viewValidarVouncher);
        builder.setCancelable(false);
        // Non-cancelable, like the payment dialog. The field is set before any click can try to
        // dismiss it.
        modalValidarVouncher = builder.create();
        modalValidarVouncher.show();
    }


    /**
     * Asks the server about the code. On success it builds premio, sets the discount fields, shows
     * the prize and flips the main button to Resgatar.
     */
    private void ValidarVouncherExecute(Abastecimento abastecimento, String vouncher) {

        // Both buttons are locked while the request runs. The callback unlocks them on every path
        // that gets past the first parse.
        btnCancelar.setClickable(false);
        btnValidarVouncher.setClickable(false);
        btnValidarVouncher.setText("Aguarde");

        String token = repositorio.getConfig().getToken123Bonus();

        // The code is appended to the URL as typed and the unit id is added as a query parameter.
        // There is no body, so Ion sends a GET with a 5 second timeout.
        Ion.with(contexto)
                .load(((Repositorio) ((Activity) contexto).getApplication()).getBaseUrlApi() + "/Vouncher/Validate/json?vouncher=" + vouncher)
                .setTimeout(5000)
                .addHeader("authorization", token)
                .addQuery("unidade_id",String.valueOf(repositorio.getUnidadeId()))
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        // The per-litre rate is read before anything else. A null reply or a
                        // missing field falls back to 0 without an error.
                        double descontoCombustivel=0;

                        try {
                            descontoCombustivel = result.get("desconto_combustivel").getAsDouble();
                        }catch (Exception exx){

                        }

                        // The buttons and the Validar label are restored before the reply is
                        // checked, so a failed validation can be retried at once.
                        try {
                            btnCancelar.setClickable(true);
                            btnValidarVouncher.setClickable(true);
                            btnValidarVouncher.setText("Validar");

                            if (e != null) {
                                new ToastMessage(contexto, "Falha ao validar cupom", "Atenção", Toast.LENGTH_SHORT, contexto.getResources().getDrawable(R.drawable.ic_danger)).show();
                                return;
                            }

                            // error "1" means the server refused the code, and its msg text is
                            // shown to the user. In that case premio and the discount fields keep
                            // their earlier values.
                            if ("1".equals(result.get("error").getAsString())) {
                                Util.Mensagem(contexto,"Atenção","Falha ao validar cupom: " + result.get("msg").getAsString(),TIPO_MENSAGEM.INFORMATION,null);
                            } else {

                            // A fixed voucher may not exceed the record total. Example: total
                            // 15.00 with a 20.00 voucher is refused, and the dialog stays in
                            // Validar mode.
                            if(descontoCombustivel==0) {
                                if (abastecimento.getTotal() < result.get("valor").getAsDouble()) {
                                    String mensagem = "Valor do Abastecimento (R$ " + Util.FormatFloat(abastecimento.getTotal()) + ") é menor que o valor do prêmio  (R$ " + Util.FormatFloat(result.get("valor").getAsDouble()) + ")";
                                    Util.Mensagem(contexto, "Atenção", mensagem, TIPO_MENSAGEM.INFORMATION, null);
                                    return;
                                }
                            }


                                // Stored for the balance check and the redemption request, even
                                // when a per-litre rate is present.
                                valDescontoVoucher = result.get("valor").getAsDouble();

                                // A new object replaces any previous voucher. The fields below are
                                // read from the reply, and a missing required one throws into the
                                // catch at the end.
                                premio = new Premio();

                                premio.setDescPremio(result.get("desc_premio").getAsString());
                                premio.setValor(result.get("valor").getAsDouble());
                                premio.setNomeConsumidor(result.get("nome_consumidor").getAsString());
                                premio.setUrlImagem(result.get("url_premio").getAsString());
                                premio.setDocResgate(result.get("doc").getAsString());
                                // The validity is kept as a date via Util.ConverteDate and printed
                                // again below through Util.DateToStr.
                                premio.setValidade(Util.ConverteDate(result.get("data_validade").getAsString()));

                                // The fuel description is optional; without it the per-litre
                                // receipt prints an empty product.
                                try {
                                    premio.setDescricaoCombustivel(result.get("tipo_combustivel").getAsString());
                                } catch (Exception ex) {
                                    premio.setDescricaoCombustivel("");
                                }
                                // When a rate is present, the money discount is volume × rate and
                                // is also written to the record's desconto. Without one, the rate
                                // is set to 0 and the earlier reset keeps valorDescontoCombustivel
                                // at 0.
                                try {
                                    premio.setDescontoCombustivel(result.get("desconto_combustivel").getAsDouble());
                                    valorDescontoCombustivel = Util.Arreondar(abastecimento.getQtde() * result.get("desconto_combustivel").getAsDouble());
                                    abastecimento.setDesconto(valorDescontoCombustivel);
                                } catch (Exception ex) {
                                    premio.setDescontoCombustivel(0);
                                }

                                // Per-litre vouchers show the product total and the discount in
                                // place of the voucher value; fixed vouchers show only the value.
                                if (premio.getDescontoCombustivel() > 0) {
                                    txvValorProduto.setVisibility(View.VISIBLE);
                                    txvValorPremio.setVisibility(View.GONE);
                                    txvValorProduto.setText("Produto: R$ " + Util.FormatFloat(abastecimento.getTotal()));
                                    txvDescontoCombustivel.setText("Desconto: R$ " + Util.FormatFloat(abastecimento.getDesconto()));
                                    txvDescontoCombustivel.setVisibility(View.VISIBLE);
                                } else {
                                    txvDescontoCombustivel.setVisibility(View.GONE);
                                    txvValorProduto.setVisibility(View.GONE);
                                    txvValorPremio.setVisibility(View.VISIBLE);
                                }


                                txvValorPremio.setText("Valor: R$ " + Util.FormatFloat(result.get("valor").getAsFloat()));
                                txvDescPremio.setText(result.get("desc_premio").getAsString());
                                txvValidadePremio.setText("Validade: " + Util.DateToStr(Util.ConverteDate(result.get("data_validade").getAsString())));
                                // Glide fetches the prize image from the reply's URL in the
                                // background and fills imagePremio when the image arrives.
                                Glide.with(contexto).load(result.get("url_premio").getAsString()).into(imagePremio);

                                // From now on the main button confirms redemption instead of
                                // validating again.
                                btnValidarVouncher.setText("Resgatar");
                                containerVouncher.setVisibility(View.VISIBLE);
                                btnValidarVouncher.setId(1);
                                // Example: total 250.00 with a fixed 20.00 voucher and no rate
                                // gives 250.00 − 20.00 − 0 = 230.00 remaining.
                                txvValorRestante.setText("Valor restante: R$ " + Util.FormatFloat(abastecimento.getTotal() - result.get("valor").getAsFloat() - valorDescontoCombustivel));
                            }

                        } catch (Exception ex) {
                            // Parsing errors, such as a missing field, end here with the exception
                            // text shown. The buttons were already restored above.
                            Util.Mensagem(contexto, "Atenção", "Falha ao validar cupom " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                        }

                    }
                });


    }



    /**
     * Entry point for a scanned code. If the voucher dialog has never been opened, txtCodVouncher
     * is null, and the resulting exception is shown as a message.
     */
    public void pegarQrCode(final String qrCode){
        try {
            txtCodVouncher.setText(qrCode);
        }catch (Exception ex){
            Util.Mensagem(contexto,"Ler QrCode","pegarQrCode "+ex.getMessage(),TIPO_MENSAGEM.ERROR,null);
        }
    }

    /**
     * Sends the redemption with the chosen amounts. On success it prints the receipt, removes the
     * row and posts the points, which then deletes the local record. The four amount parameters
     * shadow the fields of the same name.
     */
    private void ResgatarVouncherExecute(final Abastecimento abastecimento, String vouncher, final int posicao, double dinheiro, double pix, double cartaoCredito, double cartaoDebito,double descontoCombustivel) {

        // A unit id of zero or less is sent as an empty string.
        final String unidadeId;

        if(repositorio.getUnidadeId()>0){
            unidadeId =String.valueOf(repositorio.getUnidadeId());
        }else {
            unidadeId="";
        }

        // Locks both buttons and shows Aguarde while the request is in flight, as validation does.
        btnCancelar.setClickable(false);
        btnValidarVouncher.setClickable(false);
        btnValidarVouncher.setText("Aguarde");

        // Uses the API base, the same one as validation and point posting, not the base used by
        // the release check.
        String baseURL = ((Repositorio) ((Activity) contexto).getApplication()).getBaseUrlApi();
        baseURL +="/Vouncher/Rescue/json";
        String data = Util.FormatDateBD(abastecimento.getData());

        // The rate argument becomes money here. Example: 40 L × 0.10 gives 4.00; a fixed voucher's
        // 0 stays 0.
        if(descontoCombustivel>0){
            descontoCombustivel=Util.Arreondar(abastecimento.getQtde()*descontoCombustivel);
        }

        // Sent as query parameters with no body, so Ion issues a GET. The four amounts come from
        // the parameters, and descontoVoucher comes from the field.
        Ion.with(contexto)
                .load(baseURL)
                .addHeader("authorization",((Repositorio) ((Activity) contexto).getApplication()).getConfig().getToken123Bonus())
                .addQuery("vouncher",vouncher)
                .addQuery("unidades_id",unidadeId)
                .addQuery("data_abast",data)
                .addQuery("cod_bico",String.valueOf(abastecimento.getBico()))
                .addQuery("num_registro",String.valueOf(abastecimento.getRegistro()))
                .addQuery("dinheiro",String.valueOf(dinheiro))
                .addQuery("pix",String.valueOf(pix))
                .addQuery("cartaoCredito",String.valueOf(cartaoCredito))
                .addQuery("cartaoDebito",String.valueOf(cartaoDebito))
                .addQuery("descontoVoucher",String.valueOf(valDescontoVoucher))
                .addQuery("desconto_combustivel",String.valueOf(descontoCombustivel))
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {

                            // Restores the buttons, with the label back at Resgatar, so a failed
                            // redemption can be confirmed again.
                            btnCancelar.setClickable(true);
                            btnValidarVouncher.setClickable(true);
                            btnValidarVouncher.setText("Resgatar");

                            if (e != null) {
                                new ToastMessage(contexto, "Falha ao resgatar cupom", "Atenção", Toast.LENGTH_SHORT, ContextCompat.getDrawable(contexto,R.drawable.ic_danger)).show();
                                return;
                            }

                            // A refusal leaves the row, the dialog and the local record untouched.
                            if ("1".equals(result.get("error").getAsString())) {
                                Util.Mensagem(contexto, "Atenção", "Falha ao resgatar cupom " + result.get("msg").getAsString(), TIPO_MENSAGEM.ERROR, null);

                            }else {
                                try {
                                    // A fresh DAO is assigned here because
                                    // EnviarPontuacaoCupomDesconto, reached later on this path,
                                    // calls it for the identifier, the txid and the delete.
                                    abastecimentoDAO = new AbastecimentoDAO(contexto);
                                    // The discount saved on the record is the fixed value, or
                                    // volume × rate. Example: 40 L × 0.10 gives 4.00. Exceptions
                                    // here are ignored, and printing continues.
                                    if (premio.getDescontoCombustivel() == 0) {
                                        abastecimento.setVlDesconto(premio.getValor());
                                    }else{
                                        abastecimento.setVlDesconto(Util.Arreondar( abastecimento.getQtde()*premio.getDescontoCombustivel()));
                                    }
                                }catch (Exception exx){

                                }

                                // Fixed vouchers print a single receipt. Per-litre vouchers print
                                // page 1 and then offer a customer copy.
                                if (premio.getDescontoCombustivel() == 0) {
                                    imprimirResgate();
                                }else {
                                    imprimirResgatePorCombustivel(1, abastecimento);
                                }

                                    // posicao was captured when the menu opened, so it matches
                                    // this record only while the list has not changed since.
                                    abastecimentos.remove(posicao);
                                    notifyDataSetChanged();
                                    modalValidarVouncher.dismiss();

                                    // For a fixed voucher, points are posted only after the
                                    // success message is acknowledged. For a per-litre voucher
                                    // they are posted at once, while the customer-copy prompt may
                                    // still be open.
                                    if (premio.getDescontoCombustivel() == 0) {
                                        Util.Mensagem(contexto, "Atenção", "Cupom resgatado com sucesso", TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            EnviarPontuacaoCupomDesconto(premio.getDocResgate(), abastecimento);
                                        }
                                    });
                                }else{
                                        EnviarPontuacaoCupomDesconto(premio.getDocResgate(), abastecimento);
                                    }

                            }

                        } catch (Exception ex) {
                            Util.Mensagem(contexto, "Atenção", "Falha ao resgatar cupom " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                        }
                    }
                });


    }


    /**
     * Prints the per-litre receipt on the configured model. Page 1 ends with a prompt that
     * reprints as page 2, marked as the customer copy; page 2 asks for nothing more, so at most
     * two copies come out.
     */
    private void imprimirResgatePorCombustivel(int page, Abastecimento abastecimento) {
        // Alvonia Tectoy
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.TECTOY) {
            try {
                //-- CABEÇALHO TECTOY
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_EXTRA+Util.TECTOY_STR_LIGA_NEGRITO+Util.TECTOY_STR_LIGA_CENTRO+repositorio.getConfig().getEmpName()+"\n"+Util.TECTOY_STR_DESLIGA_CENTRO+Util.TECTOY_STR_DESLIGA_NEGRITO+Util.TECTOY_STR_DESLIGA_EXTRA);
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO+Util.TECTOY_STR_LIGA_CENTRO+"Comprovante de Resgate\n"+Util.TECTOY_STR_DESLIGA_CENTRO+Util.TECTOY_STR_DESLIGA_NEGRITO);
                // Only the second pass adds the customer-copy line; the rest of the layout is the
                // same for both pages.
                if(page==2){
                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO+Util.TECTOY_STR_LIGA_CENTRO+"VIA DO CLIENTE\n"+Util.TECTOY_STR_DESLIGA_CENTRO+Util.TECTOY_STR_DESLIGA_NEGRITO);
                }

                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO+Util.TECTOY_STR_LIGA_CENTRO+"Desconto em pista\n"+Util.TECTOY_STR_DESLIGA_CENTRO+Util.TECTOY_STR_DESLIGA_NEGRITO);
                repositorio.getTecToy().imprimir("\n");
                // Product text comes from the validated voucher, not from the record.
                repositorio.getTecToy().imprimir("Produto: "+premio.getDescricaoCombustivel()+"\n");

                // String.valueOf always uses a dot, which is swapped for a comma. Example: if
                // Util.Arreondar returns 40.5, the line reads Volume: 40,5.
                String volume ="";
                volume = String.valueOf(Util.Arreondar(abastecimento.getQtde()));
                volume=volume.replace(".",",");
                repositorio.getTecToy().imprimir("Volume: "+volume+"\n");

                repositorio.getTecToy().imprimir("Valor Brtuto: "+Util.FormatFloat(abastecimento.getTotal())+"\n");
                repositorio.getTecToy().imprimir("Desconto: "+Util.FormatFloat(abastecimento.getVlDesconto())+"\n");
                // The net value is total minus the saved discount. Example: 250.00 − 4.00 prints
                // 246,00 or 246.00, depending on Util.FormatFloat.
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + "Valor Liq.: "+Util.FormatFloat((abastecimento.getTotal()-abastecimento.getVlDesconto()))+Util.TECTOY_STR_DESLIGA_NEGRITO+"\n");
                repositorio.getTecToy().imprimir("\n");
                // Keeps the first five characters of Util.TimeToStr's output. For a value shaped
                // like 14:32:10, that is 14:32.
                repositorio.getTecToy().imprimir("Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                repositorio.getTecToy().imprimir("--------------------------------\n");
                // The consumer name is cut to 32 characters and stripped of accents before
                // printing.
                repositorio.getTecToy().imprimir("Consumidor: " + Util.removerAcentos(Util.Elipsize(premio.getNomeConsumidor(), 32)) + "\n\n");
                // The voucher code is read from the dialog field, so the dialog's widgets must
                // still exist when this runs.
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + "Vouncher: " + txtCodVouncher.getText().toString() + Util.TECTOY_STR_DESLIGA_NEGRITO + "\n\n");
                repositorio.getTecToy().imprimir("Premio: " + Util.removerAcentos(premio.getDescPremio()) + "\n");
                repositorio.getTecToy().imprimir("\n");

                repositorio.getTecToy().imprimir("   \n");
                repositorio.getTecToy().imprimir("   \n");
                repositorio.getTecToy().imprimir("   \n");
                repositorio.getTecToy().imprimir("   \n");

                // Asks for the customer copy only after page 1. Declining leaves just the single
                // receipt.
                if(page==1){
                    Util.Confirm(contexto, "Deseja iprimir via do cliente?", "Imprimir segunda via", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            imprimirResgatePorCombustivel(2, abastecimento);
                        }
                    });
                }

            } catch (Exception ex) {
                // Print errors are only logged. Redemption has already succeeded, and the caller
                // goes on to remove the row and post points.
                Log.e("__LOG__", String.valueOf(ex.getMessage()));
            }
        }
        // Alvonia GPos 700
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700) {
            try {

                // This branch prints only when the printer's status text is exactly OK. Otherwise
                // nothing prints and no customer copy is offered.
                String status = String.valueOf(serviceGPos700.getPrinter().Status());
                if ("OK".equals(status)) {

                    //-- CABEÇALHO
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", true, false, false, 18, repositorio.getConfig().getEmpName() + "\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", true, false, false, 18, "Comprovante de Resgate\n");
                    if(page==2) {
                        tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", true, false, false, 14, "VIA DO CLIENTE\n");
                    }
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 14, "Desconto em pista\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 14, "Produto: "+premio.getDescricaoCombustivel()+"\n");

                    String volume ="";
                    volume = String.valueOf(Util.Arreondar(abastecimento.getQtde()));
                    volume=volume.replace(".",",");

                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Volume: "+volume+"\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Valor Brtuto: "+Util.FormatFloat(abastecimento.getTotal())+"\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Desconto: "+Util.FormatFloat(abastecimento.getVlDesconto())+"\n");
                    // The net value line has no newline of its own; the next call adds one.
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 20, "Valor Liq.: "+Util.FormatFloat((abastecimento.getTotal()-abastecimento.getVlDesconto())));
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 14, "\n ");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "--------------------------------\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Consumidor: " + Util.removerAcentos(Util.Elipsize(premio.getNomeConsumidor(), 32)) + "\n\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 14, "Vouncher: " + txtCodVouncher.getText().toString());
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Premio: " + Util.removerAcentos(premio.getDescPremio()) + "\n");

                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");


                    // Inside the status check, so the second-copy prompt appears only if page 1
                    // was actually sent to the printer.
                    if(page==1) {
                        Util.Confirm(contexto, "Deseja iprimir via do cliente?", "Imprimir segunda via", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                imprimirResgatePorCombustivel(2, abastecimento);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                Log.e("__LOG__", String.valueOf(ex.getMessage()));
            }
        }

        // Alvonia GPos 800
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800) {
            try {

                // Prepares the alvoniaService printer before the first bundle change.
                alvoniaService.IniciarImpressao();
                //-- CABEÇALHO
                alvoniaService.IniciarImpressao();

                // Font settings live in the shared bundle. Each later block edits it and calls
                // setFont again before printing.
                alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                alvoniaService.getBundle().putInt("size", 34);
                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().setAlignStyle(2);
                alvoniaService.getmPrinter().printStr(repositorio.getConfig().getEmpName() + "\n");

                // Only the size changes for the title line; format and alignment carry over from
                // the block above.
                alvoniaService.getBundle().putInt("size", 28);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Comprovante de Resgate\n");


                if(page==2){
                    alvoniaService.getBundle().putInt("size", 22);
                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                    alvoniaService.getmPrinter().printStr("VIA DO CLIENTE\n");
                }

                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setAlignStyle(2);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Desconto em pista\n");
                alvoniaService.getmPrinter().printStr("\n");

                // Body lines switch format and alignment back and re-apply the font before the
                // product and amounts.
                alvoniaService.getBundle().putInt("format", 0);
                alvoniaService.getmPrinter().setAlignStyle(1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Produto: "+premio.getDescricaoCombustivel()+"\n");

                String volume="";
                volume = String.valueOf(Util.Arreondar(abastecimento.getQtde()));
                volume = volume.replace(".",",");
                // Only this branch appends Litros after the volume.
                alvoniaService.getmPrinter().printStr("Volume: "+volume+" Litros\n");
                alvoniaService.getmPrinter().printStr("Valor Brtuto: "+Util.FormatFloat(abastecimento.getTotal())+"\n");
                alvoniaService.getmPrinter().printStr("Desconto: "+Util.FormatFloat(abastecimento.getVlDesconto())+"\n");

                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setAlignStyle(1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Valor Liq.: "+Util.FormatFloat((abastecimento.getTotal()-abastecimento.getVlDesconto()))+"\n");
                alvoniaService.getmPrinter().printStr("\n");



                alvoniaService.getBundle().putInt("format", 0);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                alvoniaService.getmPrinter().printStr("--------------------------------\n");
                alvoniaService.getmPrinter().printStr("Consumidor: " + Util.removerAcentos(Util.Elipsize(premio.getNomeConsumidor(), 32)) + "\n\n");

                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Vouncher: " + txtCodVouncher.getText().toString() + "\n\n");

                alvoniaService.getmPrinter().printStr("Premio: " + Util.removerAcentos(premio.getDescPremio()) + "\n");
                alvoniaService.getmPrinter().printStr("\n");

                alvoniaService.getmPrinter().printStr("   \n");
                alvoniaService.getmPrinter().printStr("   \n");
                alvoniaService.getmPrinter().printStr("   \n");
                alvoniaService.getmPrinter().printStr("   \n");
                // Text queued by printStr is flushed with a single print() call at the end of the
                // receipt.
                alvoniaService.getmPrinter().print();

                // The customer-copy prompt follows the flush, so page 1 is already on paper when
                // the user answers.
                if(page==1){
                    Util.Confirm(contexto, "Deseja iprimir via do cliente?", "Imprimir segunda via", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            imprimirResgatePorCombustivel(2, abastecimento);
                        }
                    });
                }

            } catch (Exception ex) {
                Log.e("__LOG__", String.valueOf(ex.getMessage()));
            }
        }


    }


    /**
     * Prints the fixed-value voucher receipt with the voucher value on the configured device model.
     */
    private void imprimirResgate() {
        // Alvonia Tectoy
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.TECTOY) {
            // One copy only, showing the voucher value. There is no second-copy prompt in any
            // branch of this method.
            try {
                //-- CABEÇALHO TECTOY
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_EXTRA + Util.TECTOY_STR_LIGA_NEGRITO + Util.TECTOY_STR_LIGA_CENTRO + "WinCashBr\n" + Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO + Util.TECTOY_STR_DESLIGA_EXTRA);
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + Util.TECTOY_STR_LIGA_CENTRO + "Comprovante de Resgate\n" + Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO);
                repositorio.getTecToy().imprimir("Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                repositorio.getTecToy().imprimir("--------------------------------\n");
                repositorio.getTecToy().imprimir("Consumidor: " + Util.removerAcentos(Util.Elipsize(premio.getNomeConsumidor(), 32)) + "\n\n");
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + "Vouncher: " + txtCodVouncher.getText().toString() + Util.TECTOY_STR_DESLIGA_NEGRITO + "\n\n");
                repositorio.getTecToy().imprimir("Premio: " + Util.removerAcentos(premio.getDescPremio()) + "\n");
                repositorio.getTecToy().imprimir("\n");
                // The value printed is premio's valor from validation, not an amount taken from
                // the record.
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_EXTRA + Util.TECTOY_STR_LIGA_NEGRITO + "Valor: R$ " + Util.FormatFloat(premio.getValor()) + Util.TECTOY_STR_DESLIGA_NEGRITO + Util.TECTOY_STR_DESLIGA_EXTRA + "\n\n\n\n");
                repositorio.getTecToy().imprimir("   ");

            } catch (Exception ex) {
                Log.e("__LOG__", String.valueOf(ex.getMessage()));
            }
        }

        // Alvonia GPos 700
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700) {
            try {
                // Same gate as the per-litre receipt: the serviceGPos700 branch prints only when
                // the status text is OK.
                if ("OK".equals(String.valueOf(serviceGPos700.getPrinter().Status()))) {
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", true, false, false, 18, "WinCashBr\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", false, false, false, 14, "Comprovante de Resgate\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "--------------------------------\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Consumidor: " + Util.removerAcentos(Util.Elipsize(premio.getNomeConsumidor(), 32)) + "\n\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 14, "Vouncher: " + txtCodVouncher.getText().toString() + "\n\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Premio: " + Util.removerAcentos(premio.getDescPremio()) + "\n");
                    tPRNTR.DrawString(contexto, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 20, "Valor: R$ " + Util.FormatFloat(premio.getValor()) + "\n\n\n\n");
                }
            } catch (Exception ex) {
                Log.e("__LOG__", String.valueOf(ex.getMessage()));
            }
        }

        // Alvonia GPos 800
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800) {
           try {
                // Prepares the alvoniaService printer, then builds the receipt with the same
                // bundle-then-setFont pattern as the per-litre receipt.
                alvoniaService.IniciarImpressao();
                alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                alvoniaService.getBundle().putInt("size", 34);
                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().setAlignStyle(2);
                alvoniaService.getmPrinter().printStr("WinCashBr\n");
                alvoniaService.getmPrinter().printStr("Comprovante de Resgate\n");

                alvoniaService.getBundle().putInt("size", 22);
                alvoniaService.getmPrinter().setAlignStyle(1);
                alvoniaService.getBundle().putInt("format", 0);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                alvoniaService.getmPrinter().printStr("--------------------------------\n");
                alvoniaService.getmPrinter().printStr("Consumidor: " + Util.removerAcentos(Util.Elipsize(premio.getNomeConsumidor(), 32)) + "\n\n");

                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Vouncher: " + txtCodVouncher.getText().toString() + "\n\n");

                alvoniaService.getBundle().putInt("format", 0);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Premio: " + Util.removerAcentos(premio.getDescPremio()) + "\n");
                alvoniaService.getmPrinter().printStr("\n");

                // The value line uses a larger size with format 1 set in the bundle, then blank
                // lines follow before the flush.
                alvoniaService.getBundle().putInt("size", 28);
                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Valor: R$ " + Util.FormatFloat(premio.getValor()));
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                // Flushes everything queued by printStr for this receipt in one call.
                alvoniaService.getmPrinter().print();


            } catch (Exception ex) {
                Log.e("__LOG__", String.valueOf(ex.getMessage()));
            }
        }



    }

    /**
     * Asks the server whether the record is released before redeeming. Only the value liberado
     * lets ResgatarVouncherExecute run.
     */
    private void checkAbastLiberado(final Abastecimento abastecimento, final int posicao) {

        // Uses getBaseUrl rather than the API base, with the record's controle appended directly
        // to the path, and a 3 second timeout.
        Ion.with(contexto)
                .load( ((Repositorio)((Activity) contexto).getApplication()).getBaseUrl() + "CheckAbastLiberado/"+abastecimento.getControle())
                .setTimeout(3000)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {

                            // Transport failures and empty replies show only a toast. The dialog
                            // stays open in Resgatar mode for another try.
                            if (e != null) {
                                Toast.makeText(contexto, "Falha ao checar abastecimento liberado " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (result == null) {
                                Toast.makeText(contexto, "Falha de comunicação com o servidor ", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Expects result to be an array whose first object has an abast text.
                            // Any other shape throws into the catch below.
                            String retorno = result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("abast").getAsString();

                            // A non-released record stops here. When released, the current amount
                            // fields and premio's rate are passed on to the redemption.
                            if (!"liberado".equals(retorno)) {

                                new ToastMessage(contexto, "Abastecimento bloqueado", "Atenção", Toast.LENGTH_SHORT, ContextCompat.getDrawable(contexto,R.drawable.ic_warning)).show();
                                return;

                            }else{
                            // Liberado
                                ResgatarVouncherExecute(abastecimento, txtCodVouncher.getText().toString(),posicao, dinheiro, pix, cartaoCredito, cartaoDebito,premio.getDescontoCombustivel());
                            }

                        } catch (Exception ex) {
                            // Parse failures land here with the exception text. No redemption
                            // request is sent.
                            Util.Mensagem(contexto, "Abastecimento", "Falha ao adicionar abastecimento " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                        }
                    }
                });

    }


    /**
     * Stores a one-item local sale for the redeemed record, then posts the points with resgate
     * "S". On reply it marks the sale as scored, records the consumer, links the record to the
     * sale, deletes the local record and shows the new balance.
     */
    private void EnviarPontuacaoCupomDesconto(String doc,Abastecimento abastecimento) {

        // Stays empty when no identifier is looked up; it is sent as-is in the points body.
        String identified="";

        // Opens the local database writable and shares that handle between the sale and item DAOs.
        conexaoDb = new ConexaoDb(contexto);
        dbSQLite = conexaoDb.getWritableDatabase();
        vendaDAO = new VendaDAO(contexto, dbSQLite);
        vItemDAO = new VItemDAO(contexto, dbSQLite);
        vendaDAO = new VendaDAO(contexto, dbSQLite);

        // An empty sale is inserted first, so the item below can take its id from the object.
        Venda venda = new Venda();
        vendaDAO.insert(venda);

        // The item copies price, quantity, total, nozzle, product and the discount saved during
        // redemption from the record.
        VItem vItem = new VItem();
        vItem.setIdVenda(venda.getId());
        vItem.setIdAbast(abastecimento.getControle());
        vItem.setUnitario(abastecimento.getPreco());
        vItem.setQtde(abastecimento.getQtde());
        vItem.setTotal(abastecimento.getTotal());
        vItem.setBico(abastecimento.getBico());
        vItem.setCodProd(abastecimento.getCodProd());
        vItem.setVlDesconto(abastecimento.getVlDesconto());
        vItem.setDescProd(abastecimento.getDescProd());

        vItemDAO.insert(vItem);

        venda.getItens().add(vItem);
        // The sale total grows by the item total. Example: a new sale at 0 plus a 250.00 item
        // gives 250.00, with the record's discount stored beside it.
        venda.setTotal(venda.getTotal() + vItem.getTotal());
        venda.setVlDesconto(abastecimento.getVlDesconto());
        vendaDAO.update(venda);

        // The sale holds the one item just added, so the identifier is looked up for this record's
        // controle.
        if(!venda.getItens().isEmpty()){
            identified = abastecimentoDAO.getIdentified(venda.getItens().get(0).getIdAbast());
        }

        // POST with form body fields. resgate S marks the points as coming from a redemption.
        Ion.with(contexto)
                .load("POST", ( (Repositorio) ((Activity) contexto).getApplication()).getBaseUrlApi() + "/Point/create/json")
                .addHeader("authorization", ((Repositorio) ((Activity) contexto).getApplication()).getConfig().getToken123Bonus())
                .setBodyParameter("documento", doc)
                .setBodyParameter("identified", identified)
                .setBodyParameter("cod_bico", String.valueOf(abastecimento.getBico()))
                .setBodyParameter("unidade_id", String.valueOf(repositorio.getUnidadeId()))
                .setBodyParameter("valor_compra", String.valueOf(abastecimento.getTotal()))
                .setBodyParameter("volume", String.valueOf(abastecimento.getQtde()))
                .setBodyParameter("resgate","S")
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        // Closes the voucher dialog whatever the reply is.
                        modalValidarVouncher.dismiss();

                        // On failure the local sale stays unscored and the local record is not
                        // deleted.
                        if (e != null) {
                            Util.Mensagem(contexto, "Atenção", "Falha ao enviar pontuação " + e.getMessage(), TIPO_MENSAGEM.ERROR, null);
                            return;
                        }

                        if (result == null) {
                            Util.Mensagem(contexto, "Atenção", "Falha de comunicação com o servidor ", TIPO_MENSAGEM.ERROR, null);
                            return;
                        }

                        String error = result.get("error").getAsString();

                        // A non-empty consumer in the reply replaces the stored name; otherwise
                        // the earlier value is used below.
                        if((result.get("consumidor")!=null) && (!"".equals(result.get("consumidor").getAsString()))) {
                            nomeConsumidor = result.get("consumidor").getAsString();
                        }

                        // The sale is marked as scored, with document, name and the current time.
                        venda.setCpfConsumidor(doc);
                        venda.setNomeConsumidor(nomeConsumidor);
                        venda.setPontuado(true);
                        venda.setHoras(new Date());
                        vendaDAO.update(venda);

                        // Links each item's record to the sale's txid before the record is
                        // deleted.
                        for(VItem vItem :venda.getItens()){
                            abastecimentoDAO.updateTxid(vItem.getIdAbast(),venda.getTxid());
                        }
                        // The record leaves local storage only after the server accepted the
                        // points.
                        abastecimentoDAO.deleteByControle(abastecimento.getControle());

                        JsonObject birthDay=null;

                        // A missing or JSON null birthDay means no birthday greeting; any object
                        // turns it on in the dialog.
                        if((result.get("birthDay")==null)||(result.get("birthDay").isJsonNull())){
                            // Normal
                        }else{
                            birthDay =result.get("birthDay").getAsJsonObject();
                        }

                        int newPoint=0;

                        try {
                             // Rounded to the nearest whole point. Example: 152.6 becomes 153. A
                             // missing or unreadable value leaves 0.
                             newPoint =  Math.round(result.get("newPoint").getAsFloat());
                        }catch (Exception ex){

                        }

                        // Sends the scored record ids and consumer to the other server base.
                        AtualizarPontuacaoAbast(venda,doc,nomeConsumidor);


                        // The points dialog opens only when the reply has a newPoint key, even if
                        // its value failed to parse and shows 0.
                        if (result.get("newPoint")!=null) {
                            ExibirPontuacao(newPoint,nomeConsumidor,birthDay);
                        }
                    }
                });
    }

    /**
     * Tells the server behind getBaseUrl which records were scored and for whom. Only failures are
     * reported to the user; success is silent.
     */
    private void AtualizarPontuacaoAbast(Venda venda,String doc,String nomeConsumidor) {

        // Collects every item's record id. For a redemption this is a single id.
        JsonArray abastList = new JsonArray();
        for(VItem vitem  : venda.getItens()){
            abastList.add(vitem.getIdAbast());
        }

        JsonObject dadosEnvio= new JsonObject();
        dadosEnvio.add("abastList",abastList);
        dadosEnvio.addProperty("cpf_consumidor",doc);
        dadosEnvio.addProperty("nome_consumidor",nomeConsumidor);

        // setJsonPojoBody sends the object as a JSON body, so Ion issues a POST to
        // AtualizaAbastPontuacao.
        Ion.with(contexto)
                .load(((Repositorio)((Activity) contexto).getApplication()).getBaseUrl() + "AtualizaAbastPontuacao")
                .setJsonPojoBody(dadosEnvio)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Transport failures and empty replies show an error message; local data
                        // was already updated by the caller.
                        if (e != null) {
                            Util.Mensagem(contexto, "Atenção", "Falha ao atualizar pontuação de abastecimentos " + e.getMessage(),TIPO_MENSAGEM.ERROR,null);
                            return;
                        }

                        if (result == null) {
                            Util.Mensagem(contexto, "Atenção", "Falha ao atualizar pontuação de abastecimentos ", TIPO_MENSAGEM.ERROR,null);
                            return;
                        }


                    }
                });


    }

    /**
     * Shows the consumer's new points balance and, when birthDay is present, a birthday message.
     * Only the close button dismisses it.
     */
    private void ExibirPontuacao(int newPoint,String nomeConsumidor,final JsonObject birthDay) {

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        View viewCustomHeader = LayoutInflater.from(contexto).inflate(R.layout.custom_header,null);
        builder.setCustomTitle(viewCustomHeader);
        // Non-cancelable, so the user must press the close button.
        builder.setCancelable(false);

        ImageView imgHeader = (ImageView) viewCustomHeader.findViewById(R.id.imgHeader);
        TextView txvCaptionHeader = (TextView) viewCustomHeader.findViewById(R.id.txvCaptionHeader);

        View viewPontuacao = LayoutInflater.from(contexto).inflate(R.layout.model_exibir_pontuacao, null);
        LinearLayout containerBirthday = (LinearLayout)viewPontuacao.findViewById(R.id.containerBirthday);
        TextView txvNovaPontuacao = (TextView)viewPontuacao.findViewById(R.id.txvNovaPontuacao);
        TextView txvBirthdayMessage= (TextView)viewPontuacao.findViewById(R.id.txvBirthdayMessage);
        Button btnClose = (Button)viewPontuacao.findViewById(R.id.btnClose);

        // The birthday block becomes visible only when the points reply held a birthDay object.
        if(birthDay !=null){
            containerBirthday.setVisibility(View.VISIBLE);
            txvBirthdayMessage.setText("Feliz aniversário "+nomeConsumidor+", muitos anos de vida.");
        }

        // Example: newPoint 153 reads Parabéns <name> agora você possui 153pts, with no space
        // before pts.
        txvNovaPontuacao.setText("Parabéns "+nomeConsumidor+" agora você possui "+ String.valueOf(newPoint) +"pts");
        builder.setView(viewPontuacao);

        // Created before the close listener is wired, so the listener can dismiss this exact
        // dialog.
        final AlertDialog dialogPontuacao = builder.create();
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPontuacao.dismiss();
            }
        });
        dialogPontuacao.show();

    }



}
