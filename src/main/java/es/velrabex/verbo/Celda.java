/*
 * A single board cell: grid position with row and column spans, style, a disabled flag, a
 * text-content object plus an already evaluated text string, an image path and id, and the
 * commands run when the cell is activated. Every field except the index has a setter, so the index
 * stays fixed after construction. Commands are kept in insertion order in a list that is only
 * appended to.
 */
package es.velrabex.verbo;

import java.util.ArrayList;

public class Celda
{
	private int indice;
	
	private int fila;
	private int columna;
	private int filaSpan;
	private int colSpan;
	
	private EstiloCelda estiloCelda;
	
	private boolean deshabCel;
	
	// Contenido de texto de la celda
	private CntTxt contTexto;
	
	// Contenido de texto previamente evaluado
	private String texto;
	
	// Ruta de la imagen asociada a la celda
	private String imagenPath;
    private String imagenId;
	
	// Comandos a realizar cuando se active la celda
	private ArrayList<Comando> comandos;

	// Constructor
	public Celda( int indice, int fila, int columna, int filaSpan, int colSpan, EstiloCelda estiloCelda,
                  boolean deshabCel, CntTxt contTexto, String texto, String imagenPath, String imagenId )
	{
		this.indice = indice;
		this.fila = fila;
		this.columna = columna;
		this.filaSpan = filaSpan;
		this.colSpan = colSpan;
		this.deshabCel = deshabCel;
		this.contTexto = contTexto;
		this.texto = texto;
		this.imagenPath = imagenPath;
        this.imagenId = imagenId;
		this.estiloCelda = estiloCelda;
		
		// Inicializamos colección de comandos
		this.comandos = new ArrayList<Comando>();
	}

	// Constructor
	public Celda( int indice, int fila, int columna )
	{
		// Short form: spans stay 0, deshabCel false, and style, contents, text and image fields
		// null; the command list is still created, so the command methods work.
		this.indice = indice;
		this.fila = fila;
		this.columna = columna;

		
		// Inicializamos colección de comandos
		this.comandos = new ArrayList<Comando>();
	}
	
	public int getIndice() {
		return indice;
	}

	public int getFila() {
		return fila;
	}

	public void setFila(int fila) {
		this.fila = fila;
	}

	public int getColumna() {
		return columna;
	}

	public void setColumna(int columna) {
		this.columna = columna;
	}

	public int getFilaSpan() {
		return filaSpan;
	}

	public void setFilaSpan(int filaSpan) {
		this.filaSpan = filaSpan;
	}
	
	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}
	
	public EstiloCelda getEstilo() {
		return estiloCelda;
	}

	public void setEstilo(EstiloCelda estiloCelda) {
		this.estiloCelda = estiloCelda;
	}
	
	public boolean getDeshabCel() {
		return deshabCel;
	}
	
	public void setDeshabCel( boolean deshab ) {
		deshabCel = deshab;
	}
	
	public CntTxt getContTexto() {
		return contTexto;
	}
	
	public void setContTexto( CntTxt contTexto ) {
		this.contTexto = contTexto;
	}
	
	public String getTexto() {
		return this.texto;
	}
	
	public void setTexto( String mTexto ) {
		this.texto = mTexto;
	}
	
	public String getImagenPath() {
		return imagenPath;
	}

	public void setImagenPath( String imagen ) {
		this.imagenPath = imagen;
	}

    public String getImagenId() {
        return imagenId;
    }

    public void setImagenId( String imagen ) {
        this.imagenId = imagen;
    }

	public int getNumComandos() {
		return comandos.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException unless 0 <= indice < getNumComandos(); with two commands,
	 * only indices 0 and 1 are valid.
	 */
	public Comando getComando( int indice ) {
		return comandos.get( indice );
	}
	
	/**
	 * Duplicates are allowed, and the class has no method that removes a command.
	 */
	public void addComando( Comando nuevoComando ) {
		comandos.add( nuevoComando );
	}
}
