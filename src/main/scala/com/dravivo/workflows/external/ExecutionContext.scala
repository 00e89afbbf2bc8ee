/*
 * A marker type with no members that is threaded through evaluation and transactions.
 */
package com.dravivo.workflows.external

trait ExecutionContext {

}
