/*
 * Keeps a board's pages keyed by an integer index plus the order in which those indices were
 * added, and a list of cell styles. Lookups by index go through the map, while next/previous
 * navigation finds the index's position in the insertion-order list and steps one place. Styles
 * are found by a linear search on their name.
 */
package es.velrabex.verbo;

import androidx.collection.ArrayMap;

import java.util.ArrayList;

public class Tablero {

	private ArrayMap<Integer,Pagina> listaPaginas;
	private ArrayList<EstiloCelda> listaEstilos;
	/**
	 * Insertion order of page indices, which is what next/previous navigation follows.
	 */
	private ArrayList<Integer> listaIndices;

	public Tablero() {
	    listaPaginas = new ArrayMap<Integer,Pagina>();
		listaEstilos = new ArrayList<EstiloCelda>();
		listaIndices = new ArrayList<Integer>();
	}
	
	public void borraTodo() {
	    listaPaginas.clear();
		listaEstilos.removeAll(listaEstilos);
		listaIndices.removeAll(listaIndices);
	}
	
	public void addPagina(int indice, Pagina nuevaPag) {
		listaPaginas.put(indice, nuevaPag);
		listaIndices.add(indice);
	}
	
	public Pagina getPaginaByIndex(int indice) {
		return listaPaginas.get(indice);
	}

	/**
	 * An index that was never added gives position -1, so the page of the first added index is
	 * returned.
	 */
	public Pagina getPaginaSiguiente(int indice) {
	    try { 
            int pos = listaIndices.indexOf(indice);
            if (pos+1<listaPaginas.size())
                return listaPaginas.get(listaIndices.get(pos+1)); 
            else
                return null; 
        } catch (Exception e) 
        { return null; }
	}

    /**
     * An unknown index gives position -1, so the check fails and null is returned.
     */
    public Pagina getPaginaAnterior(int indice) {
        try { 
            int pos = listaIndices.indexOf(indice); 
            if (pos-1>=0) 
                return listaPaginas.get(listaIndices.get(pos-1)); 
            else
                return null; 
        } catch (Exception e) 
        { return null; }
    }

	public int getNumPaginas() {
		return listaPaginas.size();
	}
	
	public void addEstilo(EstiloCelda nuevoEstilo) {
		listaEstilos.add(nuevoEstilo);
	}
	
	/**
	 * Returns the first style whose name matches, or null if none does.
	 */
	public EstiloCelda getEstilo(String nombre) {
		int sizeEstilos = listaEstilos.size();
		for (int i=0; i<sizeEstilos;i++ ) {
			if (listaEstilos.get(i).getNombre().equals(nombre)){
				return listaEstilos.get(i);
			}
		}
		return null;
	}

}
