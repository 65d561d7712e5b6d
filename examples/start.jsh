// The start: does the host's part for one job. Fills the stand-in host's store from
// examples/data.json, opens the resource-tax register bill tcret_zys_register as a new bill with
// the plug-ins that bindings.properties names for it, acts as a user would, and prints what the
// form shows and what the store holds.
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

Store.loadJson("examples/data.json");
RequestContext.set(1L, 100001L);

FormShowParameter parameter = new FormShowParameter();
parameter.setFormId("tcret_zys_register");
FormView view = FormView.open(parameter);
var model = view.getModel();

// The user chooses the org: the plug-in checks its resource-tax card and defaults the tax office.
model.setValue("org", 100001L);
System.out.println("tax office after choosing the org: " + model.getDataEntity().getString("taxoffice.name"));

// The validity dates, once with the end before the start.
model.setValue("startdate", "2026-01-01");
model.setValue("enddate", "2025-06-30");
System.out.println("end date after the wrong date: " + model.getValue("enddate"));
model.setValue("enddate", "2026-12-31");

// One entry: the tax item picker lists the items of the office's province for the period.
model.createNewEntryRow("entryentity");
for (DynamicObject item : view.pickF7("taxitem", 0)) {
    System.out.println("tax item offered: " + item.getString("code") + " " + item.getString("name"));
}
model.setValue("taxitem", 7101L, 0);

System.out.println("save: " + view.invokeOperation("save"));
view.getMessages().forEach(m -> System.out.println("form shows " + m));
System.out.println("stored register:");
System.out.println(Store.dump("tcret_zys_register", model.getDataEntity().getPkValue()));
/exit
