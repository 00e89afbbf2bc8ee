// Stand-in for the host runtime (not the product): base type of the model's microflow actions.
package com.dravivo.model.microflows

trait ModelMicroflowAction
