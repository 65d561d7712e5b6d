/*
 * Rejects a water source record on save unless its tax organization passes the main-data check and
 * has the water resource tax card enabled. Its deadline must also match the card's, and its rates,
 * dates and validity period must pass range and calendar checks. The checks run in a fixed order
 * and the first failure ends that record's checks, so a record gets at most one error per save.
 * The card's deadline jnqx is read per record and feeds checkDate, which decides whether a date
 * must fall on a month, quarter or year boundary. Last, the record's validity period is compared
 * with stored records that share its number.
 */
package kd.taxc.tcret.opplugin.taxsource.watersource;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validates water source records on save. Each "continue" below moves on to the next record once a
 * record fails a check, so every record in the batch is checked.
 */
public class WaterSourceSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * These fields become required once qsxkzblqk is "1". A null in any of them stops the record
	 * with a single message, whichever key is missing.
	 */
	private static final List<String> KEYS = Arrays.asList("qsxkzbh", "njhqsl", "nxkqsl", "qsxkyxqq", "qsxkyxqz",
			"qsxkfzjg", "qsxkfzjgxzjb");

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				String operateKey = this.getOperateKey();

				// Only the save key runs these checks, matched case-insensitively; any other
				// operation key adds no errors.
				if ("save".equalsIgnoreCase(operateKey)) {
					records:
					for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
						DynamicObject dyo = dataEntity.getDataEntity();
						DynamicObject org = dyo.getDynamicObject("org");

						// A null org skips this check and falls through with orgId 0, so the later
						// lookups run against id 0.
						if (org != null
								&& !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WaterSourceSaveOp_0",
											"taxc-tcret", new Object[0]));
							continue;
						}

						long orgId = org == null ? 0L : org.getLong("id");
						// 判断是否启用水资源税
						Boolean szysEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainSzysEnableByOrgId(orgId).getData();
						if (!szysEnable) {
							this.addFatalErrorMessage(dataEntity,
									ResManager.loadKDString("当前税务组织尚未启用水资源税税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中启用税种卡片。", "WaterSourceSaveOp_21",
											"taxc-tcret", new Object[0]));
							continue;
						}

						String qsxkzblqk = dyo.getString("qsxkzblqk");// 取水许可证办理情况

						String jnqx = null;

						// Only the first returned tax main and its first category entry supply the
						// deadline. An empty result or an empty entry collection leaves jnqx null,
						// which the next check rejects.
						List<DynamicObject> data = (List<DynamicObject>) TaxcMainDataServiceHelper.queryTaxcMainSzysByOrgId(Collections.singletonList(orgId)).getData();

						if (CollectionUtils.isNotEmpty(data)) {
							DynamicObject taxMain = data.get(0);
							DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");

							// 税种缴纳期限
							if (CollectionUtils.isNotEmpty(categoryentryentity)) {
								jnqx = categoryentryentity.get(0).getString("deadline");
							}
						}

						if (StringUtils.isEmpty(jnqx)) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("请配置税种卡片的缴纳期限。", "WaterSourceSaveOp_1", "taxc-tcret", new Object[0]));
							continue;
						}

						// 缴纳期限
						if (!jnqx.equals(dyo.getString("jnqx"))) {
							// The record's jnqx must equal the card's deadline exactly, because
							// checkDate interprets every later date by this value.
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("缴纳期限与税种卡片的缴纳期限不一致。", "WaterSourceSaveOp_2", "taxc-tcret",
											new Object[0]));
							continue;
						}

						// 取水许可有效期起
						Date qsxkyxqq = dyo.getDate("qsxkyxqq");
						// 取水许可有效期止
						Date qsxkyxqz = dyo.getDate("qsxkyxqz");

						// Equal start and end dates also fail, because compareTo returns 0; if
						// either date is missing, the check is skipped.
						if (qsxkyxqz != null && qsxkyxqq != null && qsxkyxqz.compareTo(qsxkyxqq) <= 0) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("取水许可有效期止的时间必须晚于起的时间。",
									"WaterSourceSaveOp_3", "taxc-tcret", new Object[0]));
							continue;
						}

						// 税源信息变更生效日期
						Date syxxbgsxrq = dyo.getDate("syxxbgsxrq");
						// Change-effective and validity-start dates are checked as period starts
						// (true), while cancellation and validity-end dates are checked as period
						// ends (false).
						if (syxxbgsxrq != null
								&& !this.checkDate(dataEntity, jnqx, syxxbgsxrq, true,
										ResManager.loadKDString("税源信息变更生效日期",
												"WaterSourceSaveOp_4", "taxc-tcret", new Object[0]))) {
							continue;
						}

						// 税源信息注销日期
						Date syxxzxrq = dyo.getDate("syxxzxrq");
						if (syxxzxrq != null && !this.checkDate(dataEntity, jnqx, syxxzxrq, false,
								ResManager.loadKDString("税源信息注销日期", "WaterSourceSaveOp_5",
										"taxc-tcret", new Object[0]))) {
							continue;
						}

						// 适用税额
						BigDecimal syse = dyo.getBigDecimal("syse");
						// Accepts 0 < syse ≤ 100. For example, 100 passes, while 0, a negative
						// value or 100.01 fails, and a missing value fails too.
						if (syse == null || syse.compareTo(BigDecimal.ZERO) <= 0
								|| syse.compareTo(new BigDecimal("100")) > 0) {
							this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
									"适用税额需满足条件：0＜录入值≤100。", "WaterSourceSaveOp_6", "taxc-tcret", new Object[0]));
							continue;
						}

						// 未办理取水许可证按标准税率倍数计税
						BigDecimal wblqsxkabzslbsjs = dyo.getBigDecimal("wblqsxkabzslbsjs");
						// Null fails, and the multiple must lie between 1 and 100 inclusive, so
						// 0.5 or 101 fails.
						if (wblqsxkabzslbsjs == null || wblqsxkabzslbsjs.compareTo(BigDecimal.ONE) < 0 || wblqsxkabzslbsjs.compareTo(new BigDecimal("100"))> 0) {
							this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("未办理取水许可按标准税率倍数计税需满足：1≤录入值≤100。", "WaterSourceSaveOp_7","taxc-tcret", new Object[0]));
							continue;
						}
						if ("1".equalsIgnoreCase(qsxkzblqk)) {
							// When the permit status is "1" the multiple must be exactly 1.
							// compareTo ignores scale, so 1.00 also passes.
							if (wblqsxkabzslbsjs.compareTo(BigDecimal.ONE) != 0) {
								this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("取水许可证办理情况= “已办理” 本字段不可编辑，未办理取水许可按标准税率倍数计税录入值应该为1。", "WaterSourceSaveOp_8","taxc-tcret", new Object[0]));
								continue;
							}

							for (String key : KEYS) {
								if (dyo.get(key) == null) {
									this.addFatalErrorMessage(dataEntity,
											ResManager.loadKDString("必录字段不能为空。", "WaterSourceSaveOp_9",
													"taxc-tcret", new Object[0]));
									// This continue ends the checks for this record only.
									continue records;
								}
							}
						}

						// 合理损耗率
						BigDecimal hlshl = dyo.getBigDecimal("hlshl");
						// Accepts 0 ≤ hlshl < 1, so 0 and 0.99 pass, while 1 or null fails.
						if (hlshl == null || hlshl.compareTo(BigDecimal.ZERO) < 0
								|| hlshl.compareTo(BigDecimal.ONE) >= 0) {
							this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
									"合理损耗率需满足：0≤录入值＜1。", "WaterSourceSaveOp_10", "taxc-tcret", new Object[0]));
							continue;
						}

						// 税源有效期起
						Date syyxqq = dyo.getDate("syyxqq");
						if (syyxqq != null
								&& !this.checkDate(dataEntity, jnqx, syyxqq, true,
										ResManager.loadKDString("税源有效期起",
												"WaterSourceSaveOp_11", "taxc-tcret", new Object[0]))) {
							continue;
						}
						// 税源有效期止
						Date syyxqz = dyo.getDate("syyxqz");
						if (syyxqz != null && !this.checkDate(dataEntity, jnqx, syyxqz, false,
								ResManager.loadKDString("税源有效期止",
										"WaterSourceSaveOp_12", "taxc-tcret", new Object[0]))) {
							continue;
						}

						// 税源有效期起需早于有效期止
						if (syyxqq != null && syyxqz != null && syyxqq.compareTo(syyxqz) >= 0) {
							this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("税源有效期起需早于税源有效期止。",
									"WaterSourceSaveOp_13", "taxc-tcret", new Object[0]));
							continue;
						}

						/**
						 * 时间交叉判断
						 */
						String number = dyo.getString("number");
						// Excluding the record's own id keeps an edit of a stored record from
						// matching itself.
						QFilter qFilter = new QFilter("number", "=", number).and("id", "!=",
								dyo.getLong("id"));
						DynamicObjectCollection query = QueryServiceHelper.query("tcret_water_source", "syyxqq,syyxqz",
								qFilter.toArray());

						// A stored row conflicts when both it and this record leave both validity
						// dates empty, or when DateUtils.getIntersectionDate returns a non-null
						// overlap of the two periods.
						List<DynamicObject> collect = query
								.stream().filter(o -> (o.getDate("syyxqq") == null && o.getDate("syyxqz") == null
										&& syyxqq == null && syyxqz == null)
										|| (null != DateUtils.getIntersectionDate(o.getDate("syyxqq"),
												o.getDate("syyxqz"), syyxqq, syyxqz)))
								.collect(Collectors.toList());

						if (CollectionUtils.isNotEmpty(collect)) {
							this.addFatalErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("“税源编号：%s” 已存在税源有效期起止时间重合的数据，请修改。",
											"WaterSourceSaveOp_14", "taxc-tcret", new Object[0]),
									number));
							continue;
						}
					}
				}

			}

			// Returns true when date sits on the boundary that jnqx requires; otherwise it adds
			// one fatal message built from keyname and returns false. checkFirstOrEnd true asks
			// for the first day of a month, false for the last day. A jnqx value other than the
			// three handled here returns true with no check.
			private boolean checkDate(ExtendedDataEntity dataEntity, String jnqx, Date date, Boolean checkFirstOrEnd,
					String keyname) {
				// 日期是否为月初1号（checkFirstOrEnd 为 true）或月最后一天（为 false）
				boolean ifFristOrEnd = false;

				if (checkFirstOrEnd) {
					// Compares the month's first date with the date's getDayFirst value; the end
					// branch truncates the month's last date before making the same comparison.
					ifFristOrEnd = DateUtils.getFirstDateOfMonth(date).compareTo(DateUtils.getDayFirst(date)) == 0;
				} else {
					ifFristOrEnd = DateUtils.trunc(DateUtils.getLastDateOfMonth(date))
							.compareTo(DateUtils.getDayFirst(date)) == 0;
				}

				int month = DateUtils.getMonthOfDate(date);
				// ajsb needs a start in month 1, 4, 7 or 10, or an end in month 3, 6, 9 or 12. A
				// start on the first of April passes, a start on the first of May fails because 5
				// is not in the start list, and an end on the last day of March passes.
				if ("ajsb".equals(jnqx)) {
					if ((Arrays.asList(1, 4, 7, 10).contains(month) && ifFristOrEnd && checkFirstOrEnd)
							|| (Arrays.asList(3, 6, 9, 12).contains(month) && ifFristOrEnd && !checkFirstOrEnd)) {
						return true;
					}
					if (checkFirstOrEnd) {
						this.addFatalErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("%s只能选择季初1号。", "WaterSourceSaveOp_15",
										"taxc-tcret", new Object[0]),
								keyname));
					} else {
						this.addFatalErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("%s只能选择季最后一天。", "WaterSourceSaveOp_16",
										"taxc-tcret", new Object[0]),
								keyname));
					}

					return false;
				} else if ("aysb".equals(jnqx)) {
					// aysb accepts the first or last day of any month; the month itself is not
					// checked.
					if (!ifFristOrEnd) {
						if (checkFirstOrEnd) {
							this.addFatalErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("%s只能选择月初1号。", "WaterSourceSaveOp_17",
											"taxc-tcret", new Object[0]),
									keyname));
						} else {
							this.addFatalErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("%s只能选择月最后一天。", "WaterSourceSaveOp_18",
											"taxc-tcret", new Object[0]),
									keyname));
						}

						return false;
					}
				} else if ("ansb".equals(jnqx)) {
					// 年初为1月，年末为12月
					if (!Objects.equals(checkFirstOrEnd ? 1 : 12, month) || !ifFristOrEnd) {
						if (checkFirstOrEnd) {
							this.addFatalErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("%s只能选择年初1号。", "WaterSourceSaveOp_19",
											"taxc-tcret", new Object[0]),
									keyname));
						} else {
							this.addFatalErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("%s只能选择年最后一天。", "WaterSourceSaveOp_20",
											"taxc-tcret", new Object[0]),
									keyname));
						}

						return false;
					}
				}

				return true;
			}

		});
	}
}
