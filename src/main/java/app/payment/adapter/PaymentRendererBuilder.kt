/*
 * Maps each adapter item to a renderer: CreditCard instances go to CreditCardRenderer, and content
 * with id 0, such as PaymentAdapter's footer, goes to AddCardRenderer.
 */
package app.payment.adapter

import app.payment.renderer.AddCardRenderer
import app.payment.renderer.CreditCardRenderer
import com.dordario.clickdishes.models.payment.CreditCard
import com.pedrogomez.renderers.RendererBuilder

class PaymentRendererBuilder : RendererBuilder.BaseRendererBuilder<Any> {
    override fun getRendererBuilder(): RendererBuilder<Any> {
        return RendererBuilder.create<Any>()
                .bind(CreditCard::class.java, CreditCardRenderer())
                .bind(0, AddCardRenderer())
                .rendererBuilder
    }
}
