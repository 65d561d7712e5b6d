// Stand-in for the shared tax module (kd.taxc.bdtaxr): extension point run when a declaration
// report is saved: the tree data of the report, then the business data (request params with the
// report's "Id", and the saved cell values by cell key).
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public interface DeclareReportSaveService {
    BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData);

    BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData);
}
