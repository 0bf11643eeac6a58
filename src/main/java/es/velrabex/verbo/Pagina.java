package es.velrabex.verbo;

import java.util.ArrayList;

// Clase que representa una página de celdas
public class Pagina {
    /**
     * Keeps every cell of the page, plus separate lists for prediction, date/time, note, answer
     * and verb cells. The first four are kept in row-major order, so values fill them from
     * top-left to bottom-right.
     */
    private int indice, numFilas, numColumnas, numCeldas;
    private ArrayList<Celda> celdasTxtPred, celdasTxtFH, celdasTxtNota, celdasTxtRespuesta, celdasTxtVerbo;
    private ArrayList<Celda> celdas;
    private EstiloPagina estilo;
    private String nombre, imagenPath, imagenId;
    /**
     * Each offset counts whole blocks, and a block starts at offset times the number of cells of
     * that kind. With 4 prediction cells and offsetPredic 2, the block starts at 8.
     */
    private int offsetPredic, offsetNotas, offsetRespuestas; // usados en las predicciones de texto, notas y respuestas cuando hay mas de las que caben, se avanza de forma cíclica
    
    public int getIndice() {
        return indice;
    }

    public void setIndice(int indice) {
        this.indice = indice;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getNumFilas() {
        return numFilas;
    }

    public void setNumFilas(int numFilas) {
        this.numFilas = numFilas;
    }

    public int getNumColumnas() {
        return numColumnas;
    }

    public void setNumColumnas(int numColumnas) {
        this.numColumnas = numColumnas;
    }

    public int getNumCeldas() {
        return numCeldas;
    }

    public void setNumCeldas(int numCeldas) {
        this.numCeldas = numCeldas;
    }

    /**
     * Ind is the position in insertion order, not a grid position. An index outside the list
     * throws IndexOutOfBoundsException.
     */
    public Celda getCelda(int Ind) {
        return celdas.get(Ind);
    }
    
    public void setEstilo(EstiloPagina pEstilo) {
        this.estilo=pEstilo;
    }
    
    public EstiloPagina getEstilo() {
        return this.estilo;
    }
    
    public String getImagenPath() {
        return imagenPath;
    }

    public void setImagenPath(String imagenPath) {
        this.imagenPath = imagenPath;
    }
    
    public String getImagenId() {
        return imagenId;
    }

    public void setImagenId(String imagenId) {
        this.imagenId = imagenId;
    }
    
    /**
     * The typed lists start empty and are only filled through addCelda.
     */
    public Pagina(int pIndice, String pNombre, int pNumFilas, int pNumColumnas, int pNumCeldas, EstiloPagina pEstilo, String pImagenPath, String pImagenId) {
        indice=pIndice;
        nombre=pNombre;
        numFilas=pNumFilas;
        numColumnas=pNumColumnas;
        numCeldas=pNumCeldas;
        celdasTxtPred=new ArrayList<Celda>();
        celdasTxtFH=new ArrayList<Celda>();
        celdasTxtNota=new ArrayList<Celda>();
        celdasTxtRespuesta=new ArrayList<Celda>();
        celdasTxtVerbo=new ArrayList<Celda>();
        estilo=pEstilo;
        imagenPath = pImagenPath;
        imagenId = pImagenId;
        celdas = new ArrayList<Celda>();
        offsetPredic=0;
        offsetNotas=0;
        offsetRespuestas=0;
    }
    
    /**
     * Every cell goes into celdas. It also goes into at most one typed list, chosen by the first
     * matching content type.
     */
    public void addCelda(Celda pCelda) {
        celdas.add(pCelda);
        
        // es una celda de predicción => se añade a las celdas predictivas de esta página, ordenada por fila y columna
        if( pCelda.getContTexto() instanceof CntTxtPredictivo ) {
            int posFila=pCelda.getFila();
            int posCol=pCelda.getColumna();
            int ind=0;
            for(Celda cldElem:celdasTxtPred) {
                int fila=cldElem.getFila();
                int col=cldElem.getColumna();
                // The insert point is just before the first cell that comes later in row-major
                // order, so a cell at the same row and column goes after the ones already there.
                // With (0,0) and (1,2) present, adding (1,0) inserts at index 1.
                if(posFila<fila || (posFila==fila && posCol<col)) {
                    break;
                }
                ind++;
            }
            celdasTxtPred.add(ind,pCelda);
        } else if( pCelda.getContTexto() instanceof CntTxtFechaHora ) {
            int posFila=pCelda.getFila();
            int posCol=pCelda.getColumna();
            int ind=0;
            for(Celda cldElem:celdasTxtFH) {
                int fila=cldElem.getFila();
                int col=cldElem.getColumna();
                if(posFila<fila || (posFila==fila && posCol<col)) {
                    break;
                }
                ind++;
            }
            celdasTxtFH.add(ind,pCelda);
        } else if( pCelda.getContTexto() instanceof CntTxtNota ) {
            int posFila=pCelda.getFila();
            int posCol=pCelda.getColumna();
            int ind=0;
            for(Celda cldElem:celdasTxtNota) {
                int fila=cldElem.getFila();
                int col=cldElem.getColumna();
                if(posFila<fila || (posFila==fila && posCol<col)) {
                    break;
                }
                ind++;
            }
            celdasTxtNota.add(ind,pCelda);
        } else if( pCelda.getContTexto() instanceof CntTxtRespuesta ) {
            int posFila=pCelda.getFila();
            int posCol=pCelda.getColumna();
            int ind=0;
            for(Celda cldElem:celdasTxtRespuesta) {
                int fila=cldElem.getFila();
                int col=cldElem.getColumna();
                if(posFila<fila || (posFila==fila && posCol<col)) {
                    break;
                }
                ind++;
            }
            celdasTxtRespuesta.add(ind,pCelda);
        } else if( pCelda.getContTexto() instanceof CntTxtVerbo ) {
            // Verb cells are not sorted, because each one is conjugated on its own.
            celdasTxtVerbo.add(pCelda);
        }

    }
    
    public ArrayList<Celda> getCeldas() {
        return this.celdas;
    }

    public int getNumCeldasTxtPredict() {
        return celdasTxtPred.size();
    }

    // se cargan mas predicciones de texto
    public void masPrediccionTexto(String pChars) {
        int numCeldasPred=celdasTxtPred.size();
        if(numCeldasPred<=0) {
            return;
        }
         // las predicciones ahora empiezan desde el siguiente bloque
        offsetPredic++;
        // con la palabra tecleada en la última celda, cada bloque muestra una palabra menos del diccionario
        int offset=offsetPredic*(Principal.misPreferencias.getAddPalabCeldPred() && numCeldasPred>1 ? numCeldasPred-1 : numCeldasPred);
        
        ArrayList<String> pred = Principal.getDiccionario().busca( pChars, offset, offset + numCeldasPred );
        
        // en caso que se recorra las palabras del diccionario ahora se empieza por el inicio
        if( pred.size() == 0 ) {
            offsetPredic = 0;
            pred = Principal.getDiccionario().busca( pChars, 0, numCeldasPred );
        }
        
        // se verifica si el conjunto de caracteres está entre las predicciones obtenidas
        Boolean encontrada = false;
        // The typed text is lowercased with the dictionary locale before comparing, so a different
        // case still counts as found.
        String buscado = pChars.toLowerCase(Principal.getDiccionario().getLocale());
        for (String palabra:pred) {
            if( buscado.equals(palabra) ) {
                encontrada = true;
                break;
            }
        }
        
        // añade la palabra tecleada a la lista de predicción si no está ya (quitando la última si la lista está llena)
        boolean add = Principal.misPreferencias.getAddPalabCeldPred();
        int tama = pred.size();
        // With a single prediction cell, the typed word is never added, so that cell always shows
        // a dictionary word. Dropping the last word keeps the list no longer than the number of
        // cells. The "+" prefix marks the typed word.
        if( add && numCeldasPred>1 && !encontrada ) {
            if(tama==numCeldasPred) {
                pred.remove(tama-1);
            }
            pred.add("+"+pChars);
        }
        
        setPrediccionTexto(pred);       
    }
    
    // setPrediccionTexto: se pone todas las predicciones obtenidas a partir del conjunto de caracteres tecleados en las celdas (dependiende de si hay mas o menos celdas que predicciones se ajusta)
    public void setPrediccionTexto(ArrayList<String> pPred) {
        int numPred=pPred.size();
        int numCeldasPred=celdasTxtPred.size();
        if(numPred<0 || numCeldasPred<=0) {
            return;
        }
        
        // numCeldasPred becomes the smaller of cells and predictions, so the formatting loops
        // never read past the list.
        if(numCeldasPred>=numPred) { // hay mayor o igual número de celdas que predicciones
           numCeldasPred=numPred; 
        } 
        
        // se ajusta las palabras a mayúsculas, mayúsculas iniciales o se dejan como están
        String[] predicf = new String[numPred];
        
        Preferencias.FormPred fPred = Principal.misPreferencias.getFormatoPred();
        if( fPred == Preferencias.FormPred.MAY ) {
            for ( int i=0; i<numCeldasPred; i++ ) {
                predicf[i] = pPred.get(i).toUpperCase();
            }
        } else if( Principal.misPreferencias.getFormatoPred() == Preferencias.FormPred.ORA ) {
            for ( int i=0; i<numCeldasPred; i++ ) {
                String palabra = pPred.get(i);
                // "casa" becomes "Casa". A one-letter word is just uppercased.
                if (palabra.length()>1) {
                    predicf[i] = palabra.substring(0,1).toUpperCase() + palabra.substring(1).toLowerCase();
                } else if (palabra.length()>0) {
                	predicf[i] = palabra.toUpperCase();
                }
            }
        } else {
            for ( int i=0; i<numCeldasPred; i++ ) {
                predicf[i] = pPred.get(i);
            }
        }

        int ind=0;
        for(Celda cldElem:celdasTxtPred) {  
            if(ind<numPred) {
                Principal.getGrid().getCeldasViewatPos(cldElem.getFila(), cldElem.getColumna(),true).setTexto(predicf[ind]);
            } else { // se ponen las celdas vacías
                Principal.getGrid().getCeldasViewatPos(cldElem.getFila(), cldElem.getColumna(),true).setTexto("");
            }
            ind++;
        }
    }

    /**
     * Each verb cell is rewritten from its own verb and language.
     */
    public void setConjugacion() {
        for(Celda cldElem:celdasTxtVerbo) {
            String tVerbo=Conjugacion.conjuga( ((CntTxtVerbo) cldElem.getContTexto()).getVerbo(), ((CntTxtVerbo) cldElem.getContTexto()).getIdioma() );
            Principal.getGrid().getCeldasViewatPos(cldElem.getFila(), cldElem.getColumna(),true).setTexto( tVerbo );
        }
    }

    /**
     * Maps a position among the sorted prediction cells to that cell's own index.
     */
    public int getCeldaTxtPredByInd(int indCeldTxtPred) {
        return celdasTxtPred.get(indCeldTxtPred).getIndice();
    }
    
    public int getNumCeldasTxtFH() {
        return celdasTxtFH.size();
    }
    
    public int getNumCeldasTxtNota() {
        return this.celdasTxtNota.size();
    }
    
    // setNotas: se pone todas las notas obtenidas en las celdas (se comprueba que haya al menos tantas notas como celdas para estas)
    public void setNotas(ArrayList<Nota> pListaNotas) { 
        setNotasInd(pListaNotas, 0);
    }

    // se cargan mas notas
    public void masNotas(ArrayList<Nota> pListaNotas) {
        int numNotas=pListaNotas.size();
        int numCeldasNotas=celdasTxtNota.size();

        // las notas ahora empiezan desde el siguiente bloque
        offsetNotas++;
        int offset=offsetNotas*numCeldasNotas;

        if(offset>=numNotas) { // al sobrepasar las notas se cargan desde el inicio
            offset=offsetNotas=0;
        }

        setNotasInd(pListaNotas,offset);
    }

    /**
     * An index beyond the note cells is ignored.
     */
    public void actualizaNota(int indNotaPag, Nota pNota) {
        if(indNotaPag<celdasTxtNota.size()) {
            Celda cldElem=celdasTxtNota.get(indNotaPag);
            CeldaView cldView=Principal.getGrid().getCeldasViewatPos(cldElem.getFila(), cldElem.getColumna(), true);
            CntTxtNota cntTxtNota = new CntTxtNota(indNotaPag, pNota);
            cldView.getCelda().setContTexto(cntTxtNota);
            cldView.actualizaCeldaView(pNota.getTextoGlobal(),pNota.getImagenGlobal());
        }
    }

    /**
     * Fills note cells in row-major order starting at note number offset. Cells left without a
     * note are emptied. With 7 notes, 3 cells and offset 6, the first cell gets note 6 and the
     * other two are emptied.
     */
    public void setNotasInd(ArrayList<Nota> pListaNotas, int offset) {
        int numNotas=pListaNotas.size();
        int numCeldasNotas=celdasTxtNota.size();
        int ind=offset;
        // offsetCld is the number of notes left from offset onward.
        int offsetCld=numNotas-offset;

        for(Celda cldElem:celdasTxtNota) {
            if(ind<numNotas) {
                Nota nota = pListaNotas.get(ind);
                CeldaView cldView = Principal.getGrid().getCeldasViewatPos(cldElem.getFila(), cldElem.getColumna(), true);
                // Stores the note's position in the list, not the cell's position.
                CntTxtNota cntTxtNota = new CntTxtNota(ind, nota);
                cldView.getCelda().setContTexto(cntTxtNota);
                cldView.actualizaCeldaView(nota.getTextoGlobal(), nota.getImagenGlobal());
            } else { // se ponen las celdas vacías
                if(offsetCld<numCeldasNotas) {
                    CeldaView cldView=Principal.getGrid().getCeldasViewatPos(cldElem.getFila(), cldElem.getColumna(), true);
                    // Index -1 with a null note marks an empty note cell.
                    CntTxtNota cntTxtNota=new CntTxtNota(-1,null);
                    cldView.getCelda().setContTexto(cntTxtNota);
                    cldView.actualizaCeldaView("", null);
                } else {
                    break;
                }
            }

            ind++;
        }
    }

    // setRespuestas: se pone todas las respuestas obtenidas en las celdas (se comprueba que haya al menos tantas respuestas como celdas para estas)
    public void setRespuestas(ArrayList<Respuesta> pListaRespuestas) {
        setRespuestasInd(pListaRespuestas,0);
    }

    // se cargan mas respuestas
    public void masRespuestas(ArrayList<Respuesta> pListaRespuestas) {
        int numRespuestas=pListaRespuestas.size();
        int numCeldasRespuestas=celdasTxtRespuesta.size();

        // las respuestas ahora empiezan desde el siguiente bloque
        offsetRespuestas++;
        int offset=offsetRespuestas*numCeldasRespuestas;

        if(offset>=numRespuestas) { // al sobrepasar las respuestas se cargan desde el inicio
            offset=offsetRespuestas=0;
        }

        setRespuestasInd(pListaRespuestas, offset);
    }

    /**
     * An index beyond the answer cells is ignored.
     */
    public void actualizaRespuesta(int indRespuestaPag, Respuesta pRespuesta) {
        if(indRespuestaPag<celdasTxtRespuesta.size()) {
            Celda cldElem=celdasTxtRespuesta.get(indRespuestaPag);
            CeldaView cldView=Principal.getGrid().getCeldasViewatPos(cldElem.getFila(), cldElem.getColumna(), true);
            CntTxtRespuesta cntTxtRespuesta=new CntTxtRespuesta(indRespuestaPag, pRespuesta);
            cldView.getCelda().setContTexto(cntTxtRespuesta);
            cldView.actualizaCeldaView(pRespuesta.getTexto(),pRespuesta.getImagen());
        }
    }   

    /**
     * Same filling rule as setNotasInd: answers from offset onward, with leftover cells emptied
     * using index -1 and a null answer.
     */
    public void setRespuestasInd(ArrayList<Respuesta> pListaRespuestas, int offset) {
        int numRespuestas= pListaRespuestas.size();
        int numCeldasRespuestas=celdasTxtRespuesta.size();
        int ind=offset;
        int offsetCld=numRespuestas-offset;
        
        for(Celda cldElem:celdasTxtRespuesta) {
            if(ind<numRespuestas) {
                Respuesta respuesta = pListaRespuestas.get(ind);
                CeldaView cldView=Principal.getGrid().getCeldasViewatPos(cldElem.getFila(), cldElem.getColumna(),true);
                CntTxtRespuesta cntTxtRespuesta = new CntTxtRespuesta(ind, respuesta);
                cldView.getCelda().setContTexto(cntTxtRespuesta);
                cldView.actualizaCeldaView(respuesta.getTexto(),respuesta.getImagen());
            } else { // se ponen las celdas vacías
                if(offsetCld<numCeldasRespuestas) {
                    CeldaView cldView = Principal.getGrid().getCeldasViewatPos(cldElem.getFila(), cldElem.getColumna(), true);
                    CntTxtRespuesta cntTxtRespuesta = new CntTxtRespuesta(-1,null);
                    cldView.getCelda().setContTexto(cntTxtRespuesta);
                    cldView.actualizaCeldaView("",null);
                } else {
                    break;
                }
            }

            ind++;
        }
    }

    public int getNumCeldasNotas() {
        return this.celdasTxtNota.size();
    }    

    public int getNumCeldasRespuestas() {
        return this.celdasTxtRespuesta.size();
    }
}
