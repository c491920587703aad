package com.welvelix.android.data

/**
 * The loaded patch database is not a usable catalog. [problem] names what is
 * wrong with it.
 */
class PatchCatalogException(val problem: CatalogProblem) : Exception(problem.name)
