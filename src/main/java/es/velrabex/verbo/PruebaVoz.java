/*
 * A settings row that adds a test button beside its title; pressing the button speaks a fixed
 * resource string through the app's shared speech output.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

public class PruebaVoz extends Preference {
	Button btPrueba;
	Context contexto;

	public PruebaVoz(Context context) {
		this(context, null);
	}

	public PruebaVoz(Context contexto, AttributeSet attrs) {
		super(contexto, attrs);
		this.contexto = contexto;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		View titleView = view.findViewById(android.R.id.title);
		// If the standard title view is missing, or its parent is not a ViewGroup, the plain row
		// is returned without a button.
		if (titleView == null) {
		    return view;
		}
		ViewParent container = titleView.getParent();
		if (!(container instanceof ViewGroup)) {
		    return view;
		}
		// añade el botón de prueba de voz junto al título
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because the container is passed as root, the inflated layout is attached to it and the
		// container itself is returned, so the button lookup searches the title's parent.
		View result = inflater.inflate(R.layout.prueba_voz_preferences, (ViewGroup) container);
		btPrueba = result.findViewById(R.id.boton_prueba_voz);
		btPrueba.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read from resources on each click, using the context kept by the
				// constructor.
				String prueba = contexto.getResources().getString(R.string.prueba_voz);
				Principal.repMensajes.hablaTTS(prueba);
			}
		});

		return view;
	}
}
