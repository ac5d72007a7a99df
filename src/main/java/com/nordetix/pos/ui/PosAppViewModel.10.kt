package com.nordetix.pos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.nordetix.pos.data.AppContainer
import com.nordetix.pos.data.SessionStore
import com.nordetix.pos.data.local.entity.Product
import com.nordetix.pos.data.local.entity.StockType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PosAppViewModel(application: Application) : AndroidViewModel(application) {
    val c get() = (application as PosApp).container
    lateinit var session: SessionStore
        private set
    val sessionState = MutableStateFlow<SessionUser?>(null)
    val stores = MutableStateFlow<List<Store>>(emptyList())
    val summary = MutableStateFlow(DashboardSummary(0, 0.0, 0, 0, 0.0, 0.0, SalesReportPreset.TODAY))
    val products = MutableStateFlow<List<Product>>(emptyList())
    val sales = MutableStateFlow<List<SaleWithLines>>(emptyList())
    val toast = MutableStateFlow<String?>(null)
    val pendingSync = MutableStateFlow(0)
    val productSearch = MutableStateFlow("")
    val saleSearch = MutableStateFlow("")
    fun saveProduct(existing:Product?,name:String,sku:String,brand:String,category:String,price:Double,cost:Double,qty:Double,threshold:Double,weight:Boolean){
        if(!session.isAdmin()){toast.value="Admin access required";return}
        // Price must be positive, but a zero cost is allowed.
        if(name.isBlank()||price<=0||cost<0||qty<0||threshold<0){toast.value="Enter a name, valid price, cost, quantity and threshold";return}
        // Without a store, the save is dropped silently. The duplicate checks apply only to new
        // products and compare names and barcodes ignoring case.
        viewModelScope.launch { val store=session.storeId?:return@launch
            // New products must not reuse an existing name or barcode in this store
            if(existing==null&&(c.db.productDao().search(store,name.trim()).any{it.name.equals(name.trim(),true)}||
                sku.trim().takeIf{it.isNotBlank()}?.let{duplicateSku->c.db.productDao().search(store,duplicateSku).any{p->p.sku.equals(duplicateSku,true)}}==true)){
                toast.value="A product with this name or barcode already exists";return@launch
            }
            // A blank barcode, brand or category is stored as null. An edit keeps its id, so the
            // upsert replaces that row.
            val now=System.currentTimeMillis(); val product=Product(existing?.id?:AppContainer.uuid(),store,name.trim(),sku.trim().takeIf{it.isNotBlank()},brand.trim().takeIf{it.isNotBlank()},category.trim().takeIf{it.isNotBlank()},price,cost,if(weight)StockType.WEIGHT else StockType.UNIT,qty,threshold,now,false,false)
            // Both writes share one transaction. The movement records the change from the old
            // stock, so editing 10 to 7 logs -3, and a new product logs its full quantity.
            c.db.withTransaction{ c.db.productDao().upsert(product); c.db.stockMovementDao().insert(StockMovement(AppContainer.uuid(),store,product.id,session.userId,StockMovementReason.RESTOCK,qty-(existing?.quantityInStock?:0.0),now)) }
            // A failed sync does not undo the local save. The pending count is recomputed on both
            // paths.
            try{val accessToken=c.authRemote.validAccessToken(session);if(accessToken!=null)session.setAccessToken(accessToken);c.syncManager.syncAll();session.setLastSyncAt(System.currentTimeMillis());pendingSync.value=c.db.saleDao().unsyncedCount()+c.db.productDao().getUnsyncedProducts().size;toast.value="Product saved and synced"}catch(error:Throwable){pendingSync.value=c.db.saleDao().unsyncedCount()+c.db.productDao().getUnsyncedProducts().size;toast.value="Product saved on this device; cloud sync will retry: ${error.message ?: error.javaClass.simpleName}"}
        }
    }
    fun restock(product: Product,delta:Double){
        if(!session.isAdmin()){toast.value="Admin access required";return}
        if(delta<=0){toast.value="Enter a quantity greater than zero";return}
        // Without a store or user, the coroutine ends with no toast.
        viewModelScope.launch{val storeId=session.storeId?:return@launch;val userId=session.userId?:return@launch;val now=System.currentTimeMillis()
            c.db.withTransaction{
                val inserted=c.db.productDao().incrementStock(product.id,storeId,delta,now)
                // A zero result throws here, which rolls back the transaction, so no movement is
                // logged.
                check(inserted>0)
                c.db.stockMovementDao().insert(StockMovement(AppContainer.uuid(),storeId,product.id,userId,StockMovementReason.RESTOCK,delta,now))
            }
            refreshPurchases()
            toast.value="Stock updated"
        }
    }
}
