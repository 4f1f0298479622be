package com.brirato.lazyflow

/**
 * Chiave posizionale usata da [LazyFlowScopeImpl.keyOf] quando l'intervallo
 * non fornisce una chiave esplicita. Due istanze con lo stesso [index] sono
 * uguali. Riordinare o inserire elementi cambia gli indici e quindi le chiavi;
 * fornire chiavi esplicite in `LazyFlowScope.items` le mantiene stabili.
 */
internal data class PositionalKey(val index: Int)
