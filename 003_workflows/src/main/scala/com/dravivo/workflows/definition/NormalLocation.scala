package com.dravivo.workflows.definition

/**
 * Singleton, so matches over PageLocation can name it directly as a case.
 */
case object NormalLocation extends PageLocation
