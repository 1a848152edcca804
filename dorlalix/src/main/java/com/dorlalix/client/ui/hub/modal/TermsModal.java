/*
 * Shows the terms and age-band consent dialog and holds the chosen age band and the agreement flag
 * as local state. The dropdown and checkbox callbacks update that state and relay out, so content
 * recomputes whether Accept is enabled. accept checks the same condition again, records the
 * acceptance locally, sends it to the server and closes. It then either shows the block notice or
 * runs the gated action.
 */
package com.dorlalix.client.ui.hub.modal;

import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.widget.KitButton;
import com.dorlalix.client.ui.kit.widget.KitCheckbox;
import com.dorlalix.client.ui.kit.widget.KitDropdown;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Modal view of the terms + age-band gate. It shows the consent disclosures and document
 * links, collects an age band and an agreement checkbox, and on accept records the
 * acceptance ({@link DorlaLixClientConfig#recordTermsAcceptance}, {@link ConsentGate#sendAcceptanceToServer}),
 * then resumes the gated action — or shows the block notice for the under-13 band.
 */
public final class TermsModal extends Modal {

    /**
     * May be null; accept checks for null before running it.
     */
    private final Runnable onAllowed;

    /**
     * Starts UNSET, so Accept stays disabled until the player picks a band.
     */
    private DorlaLixClientConfig.AgeBand age = DorlaLixClientConfig.AgeBand.UNSET;
    private boolean agreed;

    public TermsModal(Runnable onAllowed) {
        super(Component.translatable("dorlalix.ui.terms.title"), 320);
        this.onAllowed = onAllowed;
    }

    @Override
    protected void content(Column col) {
        col.text(Component.translatable("dorlalix.terms.intro"), Column.Tone.BODY);

        col.bullet(Component.translatable("dorlalix.consent.media"));
        col.bullet(Component.translatable("dorlalix.consent.withdraw"));
        col.bullet(Component.translatable("dorlalix.consent.age_note"));

        // Every age band's full description is listed, whichever band is currently picked.
        col.bullet(Component.translatable("dorlalix.consent.age.16plus.full"));
        col.bullet(Component.translatable("dorlalix.consent.age.13to15.full"));
        col.bullet(Component.translatable("dorlalix.consent.age.under13.full"));

        col.text(Component.translatable("dorlalix.consent.agree_checkbox"), Column.Tone.HI);

        // The three document links share one row and are made compact, presumably so they fit side
        // by side.
        col.split(
                KitButton.link(Component.translatable("dorlalix.ui.terms.link_terms"),
                        "https://modsite.example/terms").compact(),
                KitButton.link(Component.translatable("dorlalix.consent.link.privacy"),
                        "https://modsite.example/privacy").compact(),
                KitButton.link(Component.translatable("dorlalix.ui.terms.link_aup"),
                        "https://modsite.example/acceptable-use").compact());

        // Age band + the confirmation checkbox; both are required to accept.
        col.row(Component.translatable("dorlalix.consent.age.label"),
                new KitDropdown<>(Component.translatable("dorlalix.consent.age.label"), 170,
                        List.of(DorlaLixClientConfig.AgeBand.values()), age,
                        TermsModal::ageLabel, v -> {
                            // Relayout is needed so content recomputes the Accept button's active
                            // state for the new band.
                            age = v;
                            relayout();
                        }));
        col.full(new KitCheckbox(Component.translatable("dorlalix.consent.agree_short"),
                agreed, v -> {
                    // Also relays out, so checking or unchecking the box enables or disables
                    // Accept right away.
                    agreed = v;
                    relayout();
                }));

        KitButton accept = KitButton.primary(Component.translatable("dorlalix.ui.terms.accept"), this::accept);
        // Both conditions must hold. For example, agreed true with the age still UNSET leaves
        // Accept disabled.
        accept.active = agreed && age != DorlaLixClientConfig.AgeBand.UNSET;
        col.split(KitButton.secondary(Component.translatable("dorlalix.ui.common.cancel"), this::close), accept);
    }

    private void accept() {
        // Repeats the enable condition, so a call made while the button should be inactive does
        // nothing.
        if (!agreed || age == DorlaLixClientConfig.AgeBand.UNSET) return;
        // Acceptance is recorded and sent even for the under-13 band, before the block notice is
        // shown.
        DorlaLixClientConfig.recordTermsAcceptance(age);
        ConsentGate.sendAcceptanceToServer();
        // The modal closes before the block notice or the gated action runs.
        close();
        if (age == DorlaLixClientConfig.AgeBand.UNDER_13) {
            ConsentGate.notifyBlocked();
        } else if (onAllowed != null) {
            onAllowed.run();
        }
    }


    /**
     * Package-private. The switch expression names all four age bands, and each maps to its short
     * label key.
     */
    static Component ageLabel(DorlaLixClientConfig.AgeBand b) {
        return switch (b) {
            case UNSET -> Component.translatable("dorlalix.consent.age.unset");
            case AGE_16_PLUS -> Component.translatable("dorlalix.consent.age.16plus");
            case AGE_13_15_PARENTAL -> Component.translatable("dorlalix.consent.age.13to15");
            case UNDER_13 -> Component.translatable("dorlalix.consent.age.under13");
        };
    }
}
