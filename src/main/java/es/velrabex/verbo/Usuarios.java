/*
 * Lets the user pick, add, rename and delete profiles. Profile names are kept as a string set in
 * the default shared preferences, and each profile has its own preferences XML file named after it
 * in the app's shared_prefs folder. Every change updates that set and the list adapter; delete and
 * rename act on the file first and go on only if that succeeds, while a new profile gets its
 * default file last. A tap loads a profile, stores it as current and returns its name to the
 * caller; a long press offers select, rename or delete, and the options menu adds a profile.
 */
package es.velrabex.verbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Usuarios extends ListActivity {

    /**
     * Row the adapter draws highlighted; -1 when the current user is not in the list, which leaves
     * no row highlighted. After changing it, notifyDataSetChanged is needed to recolour the rows.
     */
    int idSeleccionado = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usuarios);
        setTitle(getResources().getString(R.string.usuarios));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The set must already be stored, since with no entry the null default would make the
        // ArrayList copy throw. Row order follows the set's iteration order, not the names.
        Set<String> conjuntoUsuarios = sharedPref.getStringSet(getString(R.string.lista_usuarios), null);
        ArrayList<String> listaUsers = new ArrayList<>(conjuntoUsuarios);

        String usuarioActual = sharedPref.getString(getString(R.string.pref_usuario_selec), null);
        // indexOf gives -1 for a null or unknown current user.
        idSeleccionado = listaUsers.indexOf(usuarioActual);
        ListView miLista = getListView();
        miLista.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        miLista.setSelection(idSeleccionado);

        /* usamos un ArrayAdapter que en el método getView pinta el seleccionado en un color
           y los demás en otro color.
         */
        ArrayAdapter<String> miAdaptador = new  ArrayAdapter<String>(this, R.layout.fila_usuario, listaUsers) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so each call sets the background in both cases; setting only
                // the highlighted row would leave stale colours on reused views.
                View view = super.getView(position, convertView, parent);
                if (position ==  idSeleccionado) {
                    view.setBackgroundResource(R.color.verde_corporativo_claro);
                }
                else {
                    view.setBackgroundResource(R.color.blanco);
                }
                return view;
            }
        };

        setListAdapter(miAdaptador);
        miLista.setOnItemLongClickListener(new miOnItemLongClickListener());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Also reached from the long-press menu's first action; both paths highlight the row, load
        // the profile, return its name with RESULT_OK under the Utilidades.usuarioSel key and
        // finish.
        idSeleccionado = position;
        getListView().setSelection(idSeleccionado);
        ArrayAdapter<String> elAdaptador = (ArrayAdapter<String>)getListView().getAdapter();
        elAdaptador.notifyDataSetChanged();

        String usuario = (String)l.getItemAtPosition(position);
        cargaUsuario (usuario);

        Intent returnIntent = new Intent();
        returnIntent.putExtra(Utilidades.usuarioSel, usuario);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void cargaUsuario (String usuario) {

        // Loads that profile's own preference file before the choice is recorded below.
        Principal.misPreferencias.cargaArchivoPreferencias(this, usuario);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        //permite cambiar el usuario seleccionado
        editor.remove(getString(R.string.pref_usuario_selec));
        editor.putString(getString(R.string.pref_usuario_selec), usuario);
        // commit writes synchronously, so the new current user is stored before the activity
        // finishes.
        editor.commit();
        Toast.makeText(this, getString(R.string.cargando)+ " " + usuario +"...", Toast.LENGTH_SHORT).show();
    }

    private void borraUsuario (String usuario) {
        // Hay que borrar el usuario
        // La lista no puede quedarse vacia, al menos debe haber un usuario
        if (getListView().getCount() > 1) {
            // The parent of the files directory is the app data folder, so user "u1" maps to <data
            // folder>/shared_prefs/u1.xml.
            String nombre = this.getFilesDir().getParent();
            String ruta = nombre + File.separator + "shared_prefs" + File.separator + usuario + ".xml";
            File mifichero = new File (ruta);
            // If the file is missing, nothing changes and no message is shown; the set and the
            // list change only after a successful delete.
            if (mifichero.exists()) {
                if (mifichero.delete()) {
                    // borrado del fichero OK, borramos la referencia al fichero de las preferencias
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    Set<String> conjuntoUsuarios = sharedPref.getStringSet(getString(R.string.lista_usuarios), null);
                    // The set from getStringSet must not be changed in place, so edits go to a
                    // copy and a new HashSet is stored.
                    Set<String> nuevoConjuntoUsuarios = new HashSet<String>(conjuntoUsuarios);

                    nuevoConjuntoUsuarios.remove(usuario);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove(getString(R.string.lista_usuarios));
                    editor.putStringSet (getString(R.string.lista_usuarios) ,new HashSet(nuevoConjuntoUsuarios));

                    // borra la referencia al usuario seleccionado y se pone el primer usuario de la lista.
                    String usuarioActual = sharedPref.getString(getString(R.string.pref_usuario_selec), "");
                    if (usuarioActual.equals(usuario)) {
                        Iterator iterador = nuevoConjuntoUsuarios.iterator();
                        // With more than one row before the delete the set still holds a name; the
                        // new current user is whatever the HashSet yields first, which need not be
                        // the top row.
                        String primero = (String)iterador.next();
                        editor.remove(getString(R.string.pref_usuario_selec));
                        editor.putString(getString(R.string.pref_usuario_selec), primero);
                    }
                    // The shrunken set and any new current user go out in one commit before the
                    // row leaves the list.
                    editor.commit();

                    borraLista (usuario);
                }
                else {
                    Toast.makeText(this, getResources().getString(R.string.imposible_borrar), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            Toast.makeText(this, getResources().getString(R.string.al_menos_un_usuario), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callers must pass a non-empty new name, which DialogoRenombrar checks. A new name equal to
     * the old one or to any stored profile is refused before the file is touched.
     */
    private void renombraUsuario (String usuarioOriginal, String usuarioNuevo) {

        String nombre = this.getFilesDir().getParent() + File.separator + "shared_prefs" + File.separator;
        File mifichero = new File (nombre + usuarioOriginal +".xml");
        File ficheroRenombrado = new File(nombre + usuarioNuevo + ".xml");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> conjuntoUsuarios = sharedPref.getStringSet(getString(R.string.lista_usuarios), null);
        Set<String> nuevoConjuntoUsuarios = new HashSet<String>(conjuntoUsuarios);

        if (nuevoConjuntoUsuarios.contains(usuarioNuevo)) {
            Toast.makeText(this, getResources().getString(R.string.usuario_ya_existe), Toast.LENGTH_SHORT).show();
         }
        else {
            // renameTo can fail, for example when the source file does not exist; the set and the
            // selection change only when it succeeds.
            if (mifichero.renameTo(ficheroRenombrado)) {
                nuevoConjuntoUsuarios.remove(usuarioOriginal);
                nuevoConjuntoUsuarios.add(usuarioNuevo);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(getString(R.string.lista_usuarios));
                editor.putStringSet(getString(R.string.lista_usuarios), new HashSet(nuevoConjuntoUsuarios));
                String usuarioActual = sharedPref.getString(getString(R.string.pref_usuario_selec), "");
                if (usuarioActual.equals(usuarioOriginal)) {
                    // When the renamed profile is current, the preferences holder gets the new
                    // name and the stored current user follows it.
                    Principal.misPreferencias.setArchivoUsuario(usuarioNuevo);
                    editor.remove(getString(R.string.pref_usuario_selec));
                    editor.putString(getString(R.string.pref_usuario_selec), usuarioNuevo);
                }
                editor.commit();
                // The adapter drops the old name and appends the new one at the end of the list.
                cambiaLista(usuarioOriginal, usuarioNuevo);
            } else {
                Toast.makeText(this, getResources().getString(R.string.imposible_renombrar), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks for a name in a dialog; accepting checks it, adds it to the stored set, appends it to
     * the list and then creates its default preference file.
     */
    private void nuevoUsuario  () {
        // vamos a solicitar un nombre de usuario
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialogo_edittext, null);
        final EditText editText = v.findViewById(R.id.eTNuevoTexto);

        builder.setView(v);
        builder.setTitle(R.string.nuevo_usuario);

        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo, int id) {
                String usuarioNuevo = editText.getText().toString();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Usuarios.this);
                Set<String> conjuntoUsuarios = sharedPref.getStringSet(getString(R.string.lista_usuarios), null);
                // Only the exact empty string counts as empty, and duplicates are matched
                // case-sensitively, so a name of spaces or one differing only in case passes.
                Set<String> nuevoConjuntoUsuarios = new HashSet<String>(conjuntoUsuarios);

                // An empty name is rejected, as in renaming.
                if (usuarioNuevo.equals("")) {
                    Toast.makeText(Usuarios.this, getResources().getString(R.string.introduzca_nombre_valido), Toast.LENGTH_SHORT).show();
                } else if (nuevoConjuntoUsuarios.contains(usuarioNuevo)) {
                    Toast.makeText(Usuarios.this, getResources().getString(R.string.usuario_ya_existe), Toast.LENGTH_SHORT).show();
                } else {
                    // The set is committed and the row added before the default file is created.
                    nuevoConjuntoUsuarios.add(usuarioNuevo);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove(getString(R.string.lista_usuarios));
                    editor.putStringSet(getString(R.string.lista_usuarios), new HashSet<>(nuevoConjuntoUsuarios));
                    editor.commit();

                    nuevoUsuarioLista(usuarioNuevo);
                    Preferencias.creaArchivoPreferenciasDefecto(Usuarios.this, usuarioNuevo);
                }
            }
        })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo, int id) {
                        // Cerramos el diálogo...
                    }
                });
        // construye el "alert" y lo muestra
        AlertDialog alerta = builder.create();
        alerta.show();
    }

    /**
     * Confirms before deleting; borraUsuario still refuses when only one profile is left. The
     * confirmation text is formatted with the user's name.
     */
    private void DialogoBorrar (final String usuario) {
        // pide confirmación antes de borrar el usuario

        String mensaje = String.format(getResources().getString(R.string.esta_seguro_borrar_usuario), usuario);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.borrar)+ " " + usuario)
                .setMessage(mensaje);

        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo, int id) {
                borraUsuario(usuario);
            }
        })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Asks for the new name; the empty check is made here because renombraUsuario does not make
     * it.
     */
    private void DialogoRenombrar (final String usuarioOriginal) {
        // vamos a solicitar un nuevo nombre de usuario
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialogo_edittext, null);
        builder.setView(v);
        builder.setTitle(getResources().getString(R.string.renombrar)+ " " + usuarioOriginal);
        final EditText editText = v.findViewById(R.id.eTNuevoTexto);
        editText.setHint(getResources().getString(R.string.nombre_usuario));

        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo, int id) {
                String usuarioNuevo = editText.getText().toString();
                if (usuarioNuevo.equals ("")) {
                    Toast.makeText(Usuarios.this, getResources().getString(R.string.introduzca_nombre_valido), Toast.LENGTH_SHORT).show();
                }
                else {
                    renombraUsuario(usuarioOriginal, usuarioNuevo);
                }
            }
        })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo, int id) {
                    }
                })
                .show();
    }

    private void borraLista (String usuario) {
        ArrayAdapter<String> elAdaptador = (ArrayAdapter<String>)getListView().getAdapter();
        // ArrayAdapter.remove drops the first equal item; names come from a set and duplicates are
        // refused, so exactly one row goes.
        elAdaptador.remove(usuario);
        elAdaptador.notifyDataSetChanged();
    }

    private void cambiaLista (String usuarioOriginal, String usuarioNuevo) {
        ArrayAdapter<String> elAdaptador = (ArrayAdapter<String>)getListView().getAdapter();
        elAdaptador.remove(usuarioOriginal);
        elAdaptador.add(usuarioNuevo);
        elAdaptador.notifyDataSetChanged();
    }

    private void nuevoUsuarioLista (String usuarioNuevo) {
        ArrayAdapter<String> elAdaptador = (ArrayAdapter<String>)getListView().getAdapter();
        // Appended at the end, so a new profile shows last until the list is rebuilt from the set.
        elAdaptador.add(usuarioNuevo);
        elAdaptador.notifyDataSetChanged();
    }

    /**
     * Inflates the menu holding the new-profile action handled below.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.usuarios_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.accion_nuevo_usuario:
                nuevoUsuario();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class miOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            idSeleccionado = position;
            getListView().setSelection(idSeleccionado);
            ArrayAdapter<String> elAdaptador = (ArrayAdapter<String>)getListView().getAdapter();
            elAdaptador.notifyDataSetChanged();

            final String nombreUsuario = (String)parent.getItemAtPosition(position);

            AlertDialog.Builder builder = new AlertDialog.Builder(Usuarios.this);
            builder.setTitle(nombreUsuario);

            // The cases follow the order of the acciones_archivos entries: 0 selects, 1 renames, 2
            // deletes; any other position does nothing.
            builder.setItems(R.array.acciones_archivos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int posicion) {

                    switch (posicion) {
                        case 0:
                            // seleccionado: como una pulsación en la fila
                            onListItemClick(getListView(), view, position, id);
                            break;
                        case 1:
                            // renombrar usuario
                            DialogoRenombrar(nombreUsuario);
                            break;
                        case 2:
                            // borrar usuario
                            DialogoBorrar(nombreUsuario);
                            break;
                    }
                }
            });
            builder.show();
            return true;
        }
    }
}
