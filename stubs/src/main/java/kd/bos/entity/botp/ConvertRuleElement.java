// Stand-in of the Cosmic host: kd.bos.entity.botp.ConvertRuleElement, a conversion (BOTP) rule.
package kd.bos.entity.botp;

public class ConvertRuleElement {

	private final LinkEntityPolicy linkEntityPolicy = new LinkEntityPolicy();

	public LinkEntityPolicy getLinkEntityPolicy() {
		return linkEntityPolicy;
	}
}
