import br.gov.am.sefaz.assinatura.gui.SignaturePanel;
import br.gov.am.sefaz.assinatura.xml.XMLSignerValidatorService;

import javax.swing.JFrame;

/**
 * Exemplo do programa hospedeiro do painel de assinatura: recebe o texto a
 * assinar em base64 no primeiro argumento.
 */
public class ExemploPainel {

	public static void main(String[] args) {
		SignaturePanel painel = new SignaturePanel(new XMLSignerValidatorService());
		painel.setBtnValidarEnabled(true);
		// Without arguments the panel receives null as the text to sign.
		painel.setTextToSing(args.length > 0 ? args[0] : null);
		painel.init();
		JFrame frame = new JFrame("Assinatura");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(painel);
		frame.pack();
		frame.setVisible(true);
	}
}
