/*
 * Changes the status and state of one CRM record as an RSB operation. info returns the XML that
 * declares the inputs and the id output. exec checks the required inputs and, on CRM 4, resolves a
 * request name and a case-correct entity name before calling executeSetState. While the reply is
 * parsed, getElementEnd reports success and echoes the input id, or reports failure if the
 * envelope closes without an execute response.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class SetState extends Core implements RSBOperation
{
	/**
	 * Kept so that getElementEnd, which runs while the response is parsed, can write outputs and
	 * push the result item.
	 */
	private RSBContext context;
  /**
   * Set when the execute response element closes; read when the envelope closes to decide whether
   * to report failure.
   */
  private boolean responseSeen = false;
  /**
   * Stays empty unless the CRM 4 mapping runs, which sets it to the matching name from the table.
   */
  private String requestName = "";
  private String entityName = "";

  //returns the XML containing the operation description
  public String info()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                    desc='State entity statue and state.'>");
    sb.append(CrmNamespaceXml);
    sb.append(OnlineInputsDeclaration);
		sb.append("<input name='id'             desc='The guid of the item that is being set statue and state' required='true' />");
		sb.append("<input name='entityset'      desc='The entity set to add to.' required='true' />");
		sb.append("<input name='statuscode'     desc='statuecode' required='true'/>");
		sb.append("<input name='statecode'      desc='statecode'  required='true'/>");
    sb.append(InputNames.CommonInputsXml);
    sb.append(InputNames.ExtraInputsXml);
    sb.append(InputNames.OptionalInputsXml);
		sb.append(InputNames.TrailingInputsXml);

		sb.append("");
		sb.append("<output name='id'            desc='Id of the entity.' />");
		sb.append("</rsb:info>");
		return sb.toString();
	}

  //implements the logic of the operation and uses the 
  //context to input, output and to write logs
  public void exec(RSBContext context) throws RSBException
	{
		// Stored before the request is sent, because the response callback writes through this
		// context.
		this.context = context;
		setupCommon(context);
		setupAuthentication(context);

		entityName = context.getInput(EntitySetSettingKey);
		if (StringUtils.isEmpty(entityName)) {
			throw new QueryException("The entityset is null or empty.");
		}

		String status = context.getInput(StatusCodeSettingKey);
    if (StringUtils.isEmpty(status)) {
      throw new QueryException("The statuecode is null or empty.");
    }

		String state = context.getInput(StateCodeSettingKey);
		if (StringUtils.isEmpty(state)) {
			throw new QueryException("The statecode is null or empty.");
		}

		// Optional input: it is not checked and is passed on exactly as read.
		String notes = context.getInput(SubjectSettingKey);

    if (isCrm4) {
      // Runs before the special cases so that entityName has the table's casing. For example,
      // input 'opportunity' becomes 'Opportunity', which lets the case-sensitive equals checks
      // below match.
      setRequestNameAndEntityNameCRM4();

			// special cases where the target state maps to a different entity name
			if (entityName.equals("Opportunity")) {
				if (state.equals("Lost")) {
					entityName = "LostOpportunity";
				}
				else if (state.equals("Won")) {
					entityName = "WinOpportunity";
				}
			}
			else if (entityName.equals("Incident")) {
				if (state.equals("Resolved")) {
					entityName = "CloseIncident";
				}
			}
			else if (entityName.equals("Quote")) {
				if (state.equals("Closed")) {
					entityName = "CloseQuote";
				}
			}
		}

		// On other CRM versions requestName is still empty and entityName is passed as it was
		// given.
		executeSetState(context, requestName, entityName, status, state, notes);
	}

  // Reads response element values from the XML here.
	@Override
	protected void getElementEnd(String elementPath, String ns, String elVal) throws RSBException {
		// Compared in lower case, so the reply's element casing does not matter. One item is
		// pushed each time this element closes.
		if (elementPath.toLowerCase().equals("/envelope/body/executeresponse")) {
			responseSeen = true;
			context.setOutput(IdSettingKey, context.getInput(IdSettingKey));
			context.setOutput("success", "true");
			context.pushItem();
		}
		else if ( elementPath.toLowerCase().equals(EnvelopePathKey) ) {
			// On failure no item is pushed; only the success output is set.
			if (!responseSeen) {
				context.setOutput("success", "false");
			}
		}
	}

  /**
   * Builds 'setstate' + entityName + 'request' and compares it case-insensitively with each table
   * entry. It throws if there is no match, so the operation fails before any request is sent.
   */
  private void setRequestNameAndEntityNameCRM4() throws RSBException {
		String[] crmSetStateNames = {
			"SetStateAccountRequest",
			"SetStateAppointmentRequest",
			"SetStateBusinessUnitRequest",
			"SetStateCampaignActivityRequest",
			"SetStateCampaignRequest",
			"SetStateCampaignResponseRequest",
			"SetStateContactRequest",
			"SetStateContractDetailRequest",
			"SetStateContractRequest",
			"SetStateDiscountTypeRequest",
			"SetStateDynamicEntityRequest",
			"SetStateEmailRequest",
			"SetStateFaxRequest",
			"SetStateIncidentRequest",
			"SetStateIncidentResolutionRequest",
			"SetStateInvoiceRequest",
			"SetStateKbArticleRequest",
			"SetStateLeadRequest",
			"SetStateLetterRequest",
			"SetStateListRequest",
			"SetStateMailMergeTemplateRequest",
			"SetStateOpportunityCloseRequest",
			"SetStateOpportunityRequest",
			"SetStateOrderCloseRequest",
			"SetStatePhoneCallRequest",
			"SetStatePriceLevelRequest",
			"SetStateProductRequest",
			"SetStateQuoteCloseRequest",
			"SetStateQuoteRequest",
			"SetStateRelationshipRoleRequest",
			"SetStateSalesOrderRequest",
			"SetStateSdkMessageProcessingStepRequest",
			"SetStateServiceAppointmentRequest",
			"SetStateSystemUserRequest",
			"SetStateTaskRequest",
			"SetStateTransactionCurrencyRequest",
			"SetStateUserQueryRequest",
			"SetStateWFProcessInstanceRequest",
			"SetStateWorkflowRequest",
		};

		boolean successful = false;
		// The loop does not stop at a match. Later entries cannot match again, because the names
		// are distinct and the lower-cased form of entityName stays the same.
		for (int i = 0; i < crmSetStateNames.length; i++) {
			String tempName = ("setstate" + entityName + "request").toLowerCase();
			if (tempName.equals(crmSetStateNames[i].toLowerCase())) {
				requestName = crmSetStateNames[i];
				// 8 is the length of 'SetState', so this cuts out the entity part with the table's
				// casing. For example, 'account' becomes 'Account'.
				entityName = crmSetStateNames[i].substring(8, 8 + entityName.length());
				successful = true;
			}
		}

		if (!successful) {
			throw new QueryException("The entityname '" + entityName + "' cannot be used in a SetState operation.");
		}
	}

}
