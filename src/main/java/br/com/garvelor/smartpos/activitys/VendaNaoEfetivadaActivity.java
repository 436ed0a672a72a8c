/*
 * Lists the sales that VendaDAO reports as not completed, read once when the activity is created,
 * and finishes the screen from its back button. onCreate sets the layout and toolbar, then
 * carregarComponentes loads the rows into the adapter and addEventListenner hooks the button.
 */
package br.com.garvelor.smartpos.activitys;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.adapters.VendaNaoEfetivadaAdapter;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.dao.VendaDAO;

import com.github.clans.fab.FloatingActionButton;

import java.util.List;

public class VendaNaoEfetivadaActivity extends AppCompatActivity {
    private SQLiteDatabase dbSQLite;
    private ListView listVendasNaoEfetivadas;
    private VendaNaoEfetivadaAdapter vendaNaoEfetivadaAdapter;
    private VendaDAO vendaDAO;
    private FloatingActionButton btnVoltar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venda_nao_efetivada);
        Toolbar toolbar = findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);

        carregarComponentes();
        addEventListenner();
    }

    private void carregarComponentes() {
        btnVoltar = findViewById(R.id.btnVoltar);
        listVendasNaoEfetivadas = findViewById(R.id.listVendasNaoEfetivadas);
        try {
            // The database comes from the shared connection on the Repositorio application object.
            // It is closed in finally once the rows are read and the adapter is attached, whether
            // or not those steps throw.
            dbSQLite = ((Repositorio) getApplication()).getConexaoDb().getWritableDatabase();
            vendaDAO = new VendaDAO(this, dbSQLite);
            final List<Venda> vendasNaoEfetivadasList = vendaDAO.getVendaNaoEfetivada();
            vendaNaoEfetivadaAdapter = new VendaNaoEfetivadaAdapter(this, vendasNaoEfetivadasList);
            listVendasNaoEfetivadas.setAdapter(vendaNaoEfetivadaAdapter);
        } finally {
            dbSQLite.close();
        }
    }

    private void addEventListenner() {
        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
