package es.velrabex.verbo;

import android.view.ViewGroup;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

public class Grid extends android.widget.GridLayout {

	/*Atributos*/
	int celdasCargando = 0;
	int limiteCeldasCargando = 10;
	
	private int[][] mapaCeldas; //mapa de la pagina cargada
	private Pagina miPagina; //pagina cargada
	private android.content.Context contexto;
	static ArrayList<FutureTask> listaTareas = new ArrayList<FutureTask>();

	
	/* Constructores */
	public Grid(android.content.Context context){
		this(context, null);
	}
	
	public Grid(android.content.Context context, android.util.AttributeSet attrs){
		super(context, attrs);
		contexto = context;
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	
	/* Métodos públicos */
	public void cargaPagina(Pagina nuevaPagina, int[] tamScreen){
		
		this.miPagina = nuevaPagina;
		this.removeAllViews();
		
		// With a zero size the old views are already gone and the new page is set, but mapaCeldas
		// still holds the previous map.
		if ((tamScreen[0] == 0) || (tamScreen[1] == 0))
			return;
		
		int anchoScreen = tamScreen[0];
		int altoScreen = tamScreen[1];
		
		//recoge parametros de la tabla
		int numFilas = miPagina.getNumFilas();
		int numColumnas = miPagina.getNumColumnas();
		int numCeldas = miPagina.getNumCeldas();

		this.setRowCount(numFilas);
		this.setColumnCount(numColumnas);
		
		//crea mapa para almacenar colocacion de celdas en tablero
		mapaCeldas = new int[numFilas][numColumnas];
		
		//Obtiene el estilo de la pagina
		EstiloPagina estilo = miPagina.getEstilo();

		// Obtiene el tamaño de la sombra si está activa
		int tamSombra = 0;
		if (estilo.getSombra())
			tamSombra = 5;
		
        // Obtiene el tamaño del borde del tablero
        int tamBorde = estilo.getTamBorde();

		// Calcula espacios entre filas y columnas deducido tamaño sombra
        int espacioFilas = 0;
        // Shadow size is taken out of the configured spacing, with 0 as the floor.
        if (estilo.getEspacioFilas()-tamSombra>0)
            espacioFilas = estilo.getEspacioFilas()-tamSombra;
		int espacioColumnas = 0;
        if (estilo.getEspacioColumnas()-tamSombra>0)
            espacioColumnas = estilo.getEspacioColumnas()-tamSombra;

        // Cálculo del ancho y alto de la celda en función del tamaño de pantalla.
        int anchoPag;
        int altoPag;

        // In direct mode, or with no bar, the page uses the full height. Otherwise the bar height
        // and one row gap come off the top, and that gap becomes top padding.
        if ((Principal.misPreferencias.getModoCom() == Preferencias.ModoCom.DIRECTA) ||
            (estilo.getTamBarra() == 0)) {
            anchoPag = anchoScreen - tamBorde*2;
            altoPag = altoScreen - tamBorde*2;
            
            this.setPadding(0, 0, 0, 0);
        } else {
            anchoPag = anchoScreen - tamBorde*2 ;
            altoPag =  altoScreen - tamBorde*2 - espacioFilas - estilo.getTamBarra();
            
            this.setPadding(0, espacioFilas, 0, 0);
        }

        
		// Integer division drops the remainder, so cells may not fill the page exactly. For
		// example, altoPag 1000, 4 rows and spacing 10 give (1000-30)/4 = 242. A page with zero
		// rows or columns would divide by zero.
		int altoCelda = (altoPag-((numFilas-1)*espacioFilas))/numFilas;
		int anchoCelda = (anchoPag-((numColumnas-1)*espacioColumnas))/numColumnas;

	
		//crea celdas en el grid
		CeldaView celdaView;
		GridLayout.LayoutParams param;
		
		for(int i=0; i<numCeldas; i++){
			//crea una nueva celda para la vista con la clase CeldaView			
			Celda celda = miPagina.getCelda(i);
			param = new Grid.LayoutParams();

			int miColumna = celda.getColumna();
			int miFila = celda.getFila();
			int colSpan = celda.getColSpan();
			int filaSpan = celda.getFilaSpan();

			// A spanning cell also covers the gaps it crosses. For example, span 2 with cell
			// height 242 and spacing 10 gives 2*242+10 = 494.
			int altCel = celda.getFilaSpan()*altoCelda+(celda.getFilaSpan()-1)*espacioFilas;
			param.width = celda.getColSpan()*anchoCelda+(celda.getColSpan()-1)*espacioColumnas;
			param.height = altCel;
			param.columnSpec = GridLayout.spec(miColumna, colSpan);
			param.rowSpec = GridLayout.spec(miFila, filaSpan);
			
			// Only the right and bottom margins carry spacing, and only when the cell stops before
			// the last column or row. That keeps the outer edge flush.
			param.setMargins(0, 0, tieneMargen(numColumnas,miColumna ,colSpan)?espacioColumnas:0, tieneMargen(numFilas,miFila,filaSpan)?espacioFilas:0);

			celdaView = new CeldaView(contexto, celda, param.width, param.height, estilo.getSombra());
			this.addView(celdaView, param);
			
			//actualiza en mapa de celdas las celdas principales y espacios ocupados por vespan y e.span
			for(int j=miFila;j<miFila+celda.getFilaSpan();j++)
				for(int k=miColumna;k<miColumna+celda.getColSpan();k++){
					// Every slot a cell covers stores that cell's index. A cell reaching past the
					// row or column count throws here.
					mapaCeldas[j][k] = i;
				}
			}
		
		//informa de notas si la pagina tiene celda de notas
		if (miPagina.getNumCeldasNotas()>0)
			miPagina.setNotas(Principal.getNotasUsuario());
		//informar de respuestas si la pagina tiiene celdas de respuesta
		if (miPagina.getNumCeldasRespuestas()>0)
			miPagina.setRespuestas(Principal.getRespuestasUsuario());

	}

    private static boolean tieneMargen (int numMax, int numActual, int numNuevo)
    {
        // For example, 4 columns, a cell at column 2 with span 2: 4-(2+2) = 0, so it gets no
        // margin.
        return (numMax-(numActual+numNuevo))>0;
    }
	
	/**
	 * Child index equals cell index in the page, because cells are added in order. Every
	 * positional lookup here relies on that.
	 */
	public void desvanece(int celdaPos, boolean total){
		
		((CeldaView)this.getChildAt(celdaPos)).desvanece(total);
	}
	
	public CeldaView getCeldasViewatPos(int posicion){
		
		return (CeldaView)this.getChildAt(posicion);
	}
	
	/**
	 * Returns the first match, or null when no cell matches. With usaSpan, any slot covered by a
	 * cell matches. Without it, only the cell's top-left slot matches.
	 */
	public CeldaView getCeldasViewatPos(int fila, int columna, boolean usaSpan)
	{
		// Busca en todos los hijos la celda aplicando o no los spans según se indica
		int numHijos = this.getChildCount();
		CeldaView celdaView;
		
		for(int i=0;i<numHijos;i++){
			celdaView = (CeldaView)this.getChildAt(i);
			if (usaSpan)
			{
				if ((fila >= celdaView.getFila()) && (fila<(celdaView.getFila()+celdaView.getFilaSpan())) &&
				   (columna >= celdaView.getColumna()) && (columna<(celdaView.getColumna()+celdaView.getColumnaSpan()))){
					return celdaView;
				}
			}
			else
			{
				if ((fila == celdaView.getFila()) && (columna == celdaView.getColumna())){
					return celdaView;
				}
			}
		}
		
		return null;
	}
	//Devuelve el número de celdas activables de la fila y/o columna indicados (para las filas y/o columnas que
    // no interesan pasar -1). Devuelve en la lista de parámetros la fila y columna de la última celda activable
	public int numCeldasActivables(int idFila, int idCol, int[] ids)
	{
		ids[0] = 0; 
		ids[1] = 0;
		int numCeldasActivables = 0;
		CeldaView celda;
		
		int numHijos = this.getChildCount();
		
		for(int i=0; i<numHijos; i++){
			
			celda = this.getCeldasViewatPos(i);
			
			if(!celda.esActivable()) continue;
			
			if ((idFila>=0) && (idFila!=celda.getFila())) continue;
			if ((idCol>=0) && (idCol!=celda.getColumna())) continue;
			
			//cuenta esta celda
			numCeldasActivables+=1;
				
			// Devuelve la fila y columna de esta última celda para, si corresponde, devolverla como Id de único activable
			ids[0]=celda.getFila();
			ids[1]=celda.getColumna();
		}
		
		return numCeldasActivables;
	}
	
	public CeldaView.Desvanecida[] getDesvanecidas(){
		
		int tamaño = this.getChildCount();
		CeldaView.Desvanecida[] arrayDes = new CeldaView.Desvanecida[tamaño];
		
		for(int i=0; i<tamaño;i++){
			arrayDes[i] = getCeldasViewatPos(i).getDesvanecida();
		}
		
		return arrayDes;
	}
	
	/**
	 * Entry i applies to child i, matching what getDesvanecidas returns. Other values leave the
	 * cell as it is.
	 */
	public void setDesvanecidas(CeldaView.Desvanecida[] arrayDes){
		CeldaView celdaView;
		int tamaño = arrayDes.length;
		
		for (int i = 0; i < tamaño; i++) {
            if (arrayDes[i] == CeldaView.Desvanecida.PARCIAL) {
                celdaView = this.getCeldasViewatPos(i); 
                celdaView.desvanece(false);
            }
            else if (arrayDes[i] == CeldaView.Desvanecida.TOTAL) {
                celdaView = this.getCeldasViewatPos(i); 
                celdaView.desvanece(true);
            }
		}
	}
	
	public void masNotas(ArrayList<Nota> listaNotas){
		
		miPagina.masNotas(listaNotas);
	}
	
	public void setModoBorrarNotas(Celda celdaExcluida){
		ArrayList<Celda> listaCeldas;
		int tamaño;
		
		listaCeldas = miPagina.getCeldas();
		tamaño = listaCeldas.size();

		//apaga todas las celdas menos las de notas y la excluida
		for (int i=0; i<tamaño; i++){
			
			Celda celda = listaCeldas.get(i);
			
			// Cells are matched by reference. Notes cells and the excluded cell stay on.
			if(!(celda.getContTexto() instanceof CntTxtNota) && celda!=celdaExcluida)
				this.getCeldasViewatPos(i).apaga();
		}
	}
	
	public void removeModoBorrarNotas(){
		
		int tamaño = miPagina.getCeldas().size();
		
		for (int i = 0; i < tamaño; i++){
		
			this.getCeldasViewatPos(i).enciende();
		}
	}
	
	public Pagina getPagina(){
		
		return miPagina;
	}
	
	/**
	 * x and y are in this grid's coordinates, as getHitRect uses. Before any page is loaded this
	 * returns null.
	 */
	public CeldaView getCeldaAtPos(int x, int y){
		
		CeldaView miCelda;
		
		int numDeCeldas = 0;
		
		if (miPagina!=null)
			numDeCeldas = this.getChildCount();
		
		android.graphics.Rect dimensionesCelda = new android.graphics.Rect();
		
		for(int i=0;i<numDeCeldas;i++){
			
			miCelda = (CeldaView)this.getChildAt(i);
			miCelda.getHitRect(dimensionesCelda);
			
			if (dimensionesCelda.contains(x, y)){
				
				return miCelda;
			}
		}
		
		return null;
	}
	}
