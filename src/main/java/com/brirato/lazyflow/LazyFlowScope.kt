package com.brirato.lazyflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable

/** Scope DSL usato da [LazyFlow] per dichiarare i contenuti. */
@Stable
public interface LazyFlowScope {
    /**
     * Aggiunge un singolo item. [key] è opzionale; se omesso o null
     * viene usata una chiave posizionale.
     *
     * [contentType] opzionale: tag che distingue item di forma diversa
     * (es. "intestazione" vs "cella").
     *
     * [animate] opzionale (default `true`): impostare a `false` per escludere
     * questo singolo item dalle animazioni di entrata.
     */
    public fun item(
        key: Any? = null,
        size: FlowItemSize = FlowItemSize.Auto,
        contentType: Any? = null,
        animate: Boolean = true,
        content: @Composable () -> Unit,
    )

    /**
     * Aggiunge [count] item con dimensione indipendente.
     *
     * - [key]: `index -> Any`. Se omesso usa chiavi posizionali.
     * - [size]: `index -> FlowItemSize`. Se omesso tutti gli item sono [FlowItemSize.Auto].
     * - [contentType]: `index -> Any?`. Se omesso il tipo di contenuto è null per tutti gli item.
     *   Fornire una funzione distingue tipi diversi (es. header/card).
     * - [animate]: `index -> Boolean`. Se omesso tutti gli item vengono animati.
     *   Restituire `false` per escludere individualmente un item dall'animazione di entrata.
     * - [itemContent]: composable per ogni item, riceve l'indice *locale* (0-based entro il blocco).
     */
    public fun items(
        count: Int,
        key: ((index: Int) -> Any)? = null,
        size: ((index: Int) -> FlowItemSize)? = null,
        contentType: ((index: Int) -> Any?)? = null,
        animate: ((index: Int) -> Boolean)? = null,
        itemContent: @Composable (index: Int) -> Unit,
    )
}
